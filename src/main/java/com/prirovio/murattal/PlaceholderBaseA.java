/*
 * Declares an empty abstract class with no members and no behaviour.
 */
package com.prirovio.murattal;

public abstract class PlaceholderBaseA {
}
