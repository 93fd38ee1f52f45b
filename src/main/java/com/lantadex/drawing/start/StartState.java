/*
 * Declares three start states as an enum with no fields or methods.
 */
package com.lantadex.drawing.start;

enum StartState{
    StartStateAccess, StartStateRegister, StartStateLogin;
}
