/*
 * Holds no state or behavior; its only member is an empty constructor.
 */
package com.lantadex.drawing.utils;

public class Placeholder {
    public Placeholder(){
    }
}
