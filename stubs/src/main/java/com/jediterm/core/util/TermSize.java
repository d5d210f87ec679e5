/*
 * Stand-in for JediTerm's TermSize (JediTerm is not served here): a terminal's size in cells.
 */
package com.jediterm.core.util;

public record TermSize(int columns, int rows) {
}
