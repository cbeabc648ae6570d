/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.prirovio.murattal;

public abstract class ReservedBaseM {
}
