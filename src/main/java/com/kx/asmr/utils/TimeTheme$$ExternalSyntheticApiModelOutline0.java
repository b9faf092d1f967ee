/*
 * Declares an empty public final class with no fields or methods.
 */
package com.kx.asmr.utils;

public final class TimeTheme$$ExternalSyntheticApiModelOutline0 {
}
