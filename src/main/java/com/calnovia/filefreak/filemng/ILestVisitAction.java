/*
 * Declares a single setter that passes a boolean stop flag to implementers.
 */
package com.calnovia.filefreak.filemng;

public interface ILestVisitAction
{
	public void setStopVisit(boolean stopVisit);
		
}
