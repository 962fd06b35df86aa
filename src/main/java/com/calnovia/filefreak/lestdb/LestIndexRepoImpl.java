/*
 * Declares a class with no fields or methods.
 */
package com.calnovia.filefreak.lestdb;

public class LestIndexRepoImpl {
}
