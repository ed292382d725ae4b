/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package com.ralnomex.talk24.util;

final public class APIs {
}
