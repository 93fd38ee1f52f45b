package com.lantadex.drawing.start;

import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.utils.NotificationType;

/**
 * Lookup tables from enum ordinal to switch case label for NotificationType, ErrorCode and
 * StartState.
 */
class StartUpActivity$15 {
    /**
     * Each array is sized to the enum's current constant count, so every ordinal is a valid index.
     */
    static final int[] $SwitchMap$com$lantadex$drawing$utils$NotificationType = new int[NotificationType.values().length];
    static final int[] $SwitchMap$com$lantadex$drawing$error$ErrorCode;
    static final int[] $SwitchMap$com$lantadex$drawing$start$StartState;

    static {
        // Each entry sits in its own try block, so a constant missing at runtime
        // (NoSuchFieldError) skips only that entry.
        try {
            $SwitchMap$com$lantadex$drawing$utils$NotificationType[NotificationType.NotificationPINReceived.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Ordinals left unassigned stay 0, and a switch that uses this table sends them to its
        // default branch.
        $SwitchMap$com$lantadex$drawing$error$ErrorCode = new int[ErrorCode.values().length];
        try {
            // Case labels run from 1 to 23 in the order listed; a new case must take the next free
            // number.
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.StatusErrorCodeIvalidParams.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.StatusErrorCodeObjectNotFound.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.StatusErrorCodeTokenExpired.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.StatusErrorCodeTokenNotFound.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.StatusErrorCodeUnexpected.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.ApiErrorCodeConnectionFail.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.ApiErrorCodeJsonParse.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.ApiErrorCodeMalformedJsonResponse.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.ApiErrorCodeNoStandardResponseCode.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.ApiErrorCodeInvalidResponseCode.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.UserManagerRegisterErrorCodeEmptyMsisdn.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.UserManagerRegisterErrorCodeInvalidMsisdn.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            // Only the listed error codes get a case label; every other ErrorCode value, such as
            // RequestTokenErrorCodeUserAlreadyRegistered, maps to 0.
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.RequestTokenErrorCodeTooManyAttemps.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.LoginErrorCodeNotYetRegistered.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.UserManagerLoginErrorCodeEmptyMsisdn.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.UserManagerLoginErrorCodeInvalidMsisdn.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.UserManagerLoginErrorCodeEmptyPwd.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.LoginErrorCodeWrongPassword.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.CreateUserErrorCodeNotYetRegistered.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.UserManagerRegisterErrorCodeEmptyPin.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.CreateUserErrorCodeWrongPin.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.RecoverPasswordErrorCodeNotYetRegistered.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$error$ErrorCode[ErrorCode.RecoverPasswordErrorCodeTooManyAttemps.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        // StartState labels: Login 1, Register 2, Access 3.
        $SwitchMap$com$lantadex$drawing$start$StartState = new int[StartState.values().length];
        try {
            $SwitchMap$com$lantadex$drawing$start$StartState[StartState.StartStateLogin.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$start$StartState[StartState.StartStateRegister.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lantadex$drawing$start$StartState[StartState.StartStateAccess.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
