/*
 * Declares an empty public class with no fields or methods.
 */
package com.lantadex.drawing.error;

public class Placeholder
{
}
