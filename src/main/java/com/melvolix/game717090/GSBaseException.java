/*
 * Declares an empty class with no fields or methods.
 */
package com.melvolix.game717090;

public class GSBaseException {
}
