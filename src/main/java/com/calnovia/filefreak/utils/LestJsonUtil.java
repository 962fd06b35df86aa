package com.calnovia.filefreak.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnovia.filefreak.FFAgentConfigDb;
import com.calnovia.filefreak.FFConfigParamDb;

import java.io.File;

public class LestJsonUtil {

	/**
	 * Metoda ktora zapisuje obiekt konfiguracyjny FFConfigParamDb do pliku JSON pod podana sciezka
	 * @param obj
	 * @param configPath
	 */
	public void WriteConfigParams(FFConfigParamDb obj, String configPath) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Overwrites any file at configPath. Exceptions are logged and not rethrown, so the
			// caller cannot tell whether the write happened.
			mapper.writeValue(new File(configPath), obj);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Metoda ktora odczytuje dane z pliku JSON z konfiguracją aplikacji.
	 * @return
	 */
	public FFConfigParamDb ReadConfigParams(String configPath) {
		FFConfigParamDb obj = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			obj = mapper.readValue(new File(configPath), FFConfigParamDb.class);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		// Null when the file is missing or cannot be mapped to FFConfigParamDb; callers must check
		// for null.
		return obj;
	}
	
	/**
	 * Metoda która zapisuje konfigurację agenta do pliku konfiguracyjnego
	 * @param obj
	 * @param configPath
	 */
	public void WriteAgentConfigParams(FFAgentConfigDb obj, String configPath) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Same contract as WriteConfigParams: errors are only logged.
			mapper.writeValue(new File(configPath), obj);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Metoda która odczytuje konfigurację agenta z pliku
	 * @param configPath
	 * @return
	 */
	public FFAgentConfigDb ReadAgentConfigParams(String configPath) {
		FFAgentConfigDb obj = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			obj = mapper.readValue(new File(configPath), FFAgentConfigDb.class);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		// Null when reading or mapping fails.
		return obj;
	}
		
}
