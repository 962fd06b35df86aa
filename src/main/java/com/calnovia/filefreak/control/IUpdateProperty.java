/*
 * Receives rating and bookmark changes; StarsContainer reports each painted rating through
 * updateRating.
 */
package com.calnovia.filefreak.control;

public interface IUpdateProperty {

	void updateRating(int rating);
	
	void updateBookmark(boolean selected);

}
