/*
 * Enumerates the five roles a grid component can take, one per view kind.
 */
package com.calnovia.filefreak.control.grid;

public enum EGridComponentRole {
	ROLE_FOLDER_VIEW,
	ROLE_SIDE_VIEW,
	ROLE_SEARCH_VIEW,
	ROLE_BASIC_SEARCH_VIEW,
	ROLE_BASKET_VIEW
}
