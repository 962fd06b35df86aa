/*
 * Distinguishes running as the agent from running as the application.
 */
package com.calnovia.filefreak;

public enum EInstanceType {
	FF_AGENT,FF_APPLICATION
}
