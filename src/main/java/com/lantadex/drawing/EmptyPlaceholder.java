/*
 * Declares an empty final class with no members.
 */
package com.lantadex.drawing;

public final class EmptyPlaceholder {
}
