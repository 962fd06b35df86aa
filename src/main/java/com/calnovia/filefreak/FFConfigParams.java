/*
 * Declares an empty class with no fields or methods.
 */
package com.calnovia.filefreak;

public class FFConfigParams {

}
