/*
 * Maps the app's signed integer codes to named enum constants. Codes 0 to -9 are shared status
 * codes, while request-specific codes reuse small negative numbers across operations. For that
 * reason fromCode needs both the operation's group number and the code to pick a constant, and it
 * returns null when the pair has no entry.
 */
package com.lantadex.drawing.error;

/**
 * ErrorCode: 
 * Enumeration of error code values.
 * 
 */
public enum ErrorCode 
{
	// API error codes
	ApiErrorCodeNoConnection ( -10 ),
	/**
	 * These API codes, from -10 to -60, are resolved by fromCode only under group -2000.
	 */
	ApiErrorCodeMalformedJsonResponse ( -20 ),
	ApiErrorCodeConnectionFail ( -30 ),
	ApiErrorCodeJsonParse ( -40 ),
	ApiErrorCodeInvalidResponseCode ( -50 ),
	ApiErrorCodeNoStandardResponseCode ( -60 ),

	// Status code 
	StatusErrorCodeOk ( 0 ),
	StatusErrorCodeIvalidParams ( -1 ),
	StatusErrorCodeObjectNotFound ( -2 ),
	StatusErrorCodeTokenNotFound ( -3 ),
	StatusErrorCodeTokenExpired ( -4 ),
	StatusErrorCodeUnexpected ( -9 ),

	
	/**
	 * -11 is also RecoverPasswordErrorCodeTooManyAttemps, and fromCode tells the two apart by
	 * group: -3000 here, -7000 there.
	 */
	RequestTokenErrorCodeTooManyAttemps ( -11 ),
	RequestTokenErrorCodeUserAlreadyRegistered ( -12 ),


	/**
	 * -13 is shared by three constants: group -5000 gives this one, -6000 the login one and -7000
	 * the recover-password one. Because getValue() is equal for them, compare the constants
	 * themselves rather than their values.
	 */
	CreateUserErrorCodeNotYetRegistered ( -13 ),
	CreateUserErrorCodeWrongPin ( -14 ),

	LoginErrorCodeNotYetRegistered ( -13 ),
	LoginErrorCodeWrongPassword ( -15 ),
	
	
	RecoverPasswordErrorCodeTooManyAttemps ( -11 ),
	RecoverPasswordErrorCodeNotYetRegistered ( -13 ),
	
	
	/**
	 * -15 also belongs to LoginErrorCodeWrongPassword; fromCode returns this constant only for
	 * group -19000.
	 */
	UpdateProfileErrorCodeWrongPassword ( -15 ),
	

	RefreshTokenErrorCodeRefreshTokenNotFound ( -16 ),

	
	/**
	 * -21 to -23 resolve only under group -10000; the nearby -20 is
	 * ApiErrorCodeMalformedJsonResponse, reached only under -2000.
	 */
	GetFriendsErrorCodeDeviceIdNotMatch ( -21 ),
	GetFriendsErrorCodePhoneBookIsEmpty ( -22 ),
	GetFriendsErrorCodeContactsNotFound ( -23 ),
	
	
	/**
	 * These register codes and the login and get-user-info codes below all resolve under the
	 * single group -9000. Their values do not overlap, so one group is enough.
	 */
	UserManagerRegisterErrorCodeInvalidMsisdn ( -100 ),
	UserManagerRegisterErrorCodeEmptyMsisdn ( -101 ),
	UserManagerRegisterErrorCodeEmptyPin ( -102 ),
	
	
	UserManagerLoginErrorCodeEmptyMsisdn ( -200 ),
	UserManagerLoginErrorCodeEmptyPwd ( -201 ),
	UserManagerLoginErrorCodeInvalidMsisdn ( -202 ),
	
	
	UserManagerGetUserInfoErrorCodeUserNotLogged ( -300 ),
	UserManagerGetUserInfoErrorCodeUserNotFound ( -301 ),
	
	
	/**
	 * fromCode has no branch for -400, -401 or -500, so it never returns these three constants.
	 */
	ConversationManagerErrorCodeGetNextUnreadMsgUnparsableJsonString ( -400 ),
	ConversationManagerErrorCodeGetNextUnreadMsgConversationNotFound ( -401 ),

	GetUserInfoErrorCodeListTooLong ( -500 ), 
	
	GetUnreadMessagesErrorCodeInvalidJsonVersion ( -600 );


	/**
	 * The int this constant stands for; several constants hold the same value, so it is not a
	 * unique key.
	 */
	private int value;

	/**
	 * Constructor 
	 * @param value
	 */
	private ErrorCode( int value )
	{
		this.value = value;
	}

	/**
	 * Returns the integer representation of the enumeration.
	 * @return value the int representation.
	 */
	public int getValue() {
		return value;
	}


	/**
	 * Return ErrorCode value defined from a int code.
	 * 
	 * @param codeGroup
	 * 			the group of the operation the code comes from.
	 * @param errorCode
	 * 			the int code defined the errorCode value.
	 * @return errorCode
	 * 			the ErrorCode value found.
	 */
	public static ErrorCode fromCode( int codeGroup, int errorCode ) {

		// Stays null unless a branch matches; e.g. fromCode(-4000, -17), or any pair under an
		// unlisted group, returns null.
		ErrorCode resolvedErrorCode = null;

		// The status codes win regardless of group, so fromCode(-6000, -4) is
		// StatusErrorCodeTokenExpired.
		if ( errorCode == StatusErrorCodeOk.getValue() )
			resolvedErrorCode = StatusErrorCodeOk;
		else
			if ( errorCode == StatusErrorCodeIvalidParams.getValue() )
				resolvedErrorCode = StatusErrorCodeIvalidParams;
			else
				if ( errorCode == StatusErrorCodeObjectNotFound.getValue() )
					resolvedErrorCode = StatusErrorCodeObjectNotFound;
				else
					if ( errorCode == StatusErrorCodeTokenNotFound.getValue() )
						resolvedErrorCode = StatusErrorCodeTokenNotFound;
					else
						if ( errorCode == StatusErrorCodeTokenExpired.getValue() )
							resolvedErrorCode = StatusErrorCodeTokenExpired;
						else
							if ( errorCode == StatusErrorCodeUnexpected.getValue() )
								resolvedErrorCode = StatusErrorCodeUnexpected;
							else

								switch ( codeGroup )
								{
									case -3000:
										if ( errorCode == RequestTokenErrorCodeTooManyAttemps.getValue() )
											resolvedErrorCode = RequestTokenErrorCodeTooManyAttemps;
										else
											if ( errorCode == RequestTokenErrorCodeUserAlreadyRegistered.getValue() )
												resolvedErrorCode = RequestTokenErrorCodeUserAlreadyRegistered;
										break;

									case -2000:
										if ( errorCode == ApiErrorCodeNoConnection.getValue() )
											resolvedErrorCode = ApiErrorCodeNoConnection;
										else
											if ( errorCode == ApiErrorCodeMalformedJsonResponse.getValue() )
												resolvedErrorCode = ApiErrorCodeMalformedJsonResponse;
											else
												if (  errorCode == ApiErrorCodeConnectionFail.getValue() )
													resolvedErrorCode = ApiErrorCodeConnectionFail;
												else
													if ( errorCode == ApiErrorCodeJsonParse.getValue() )
														resolvedErrorCode = ApiErrorCodeJsonParse;
													else
														if ( errorCode == ApiErrorCodeInvalidResponseCode.getValue() )
															resolvedErrorCode =  ApiErrorCodeInvalidResponseCode;
														else
															if ( errorCode == ApiErrorCodeNoStandardResponseCode.getValue() )
																resolvedErrorCode = ApiErrorCodeNoStandardResponseCode;
														
										break;
										
									// Only -16 maps under -4000; any other non-status code in this
									// group gives null.
									case -4000:
										if ( errorCode == RefreshTokenErrorCodeRefreshTokenNotFound.getValue() )
											resolvedErrorCode = RefreshTokenErrorCodeRefreshTokenNotFound;
										break;
										
									case -5000:
										if ( errorCode == CreateUserErrorCodeNotYetRegistered.getValue() )
											resolvedErrorCode = CreateUserErrorCodeNotYetRegistered;
										else
											if ( errorCode == CreateUserErrorCodeWrongPin.getValue() ) 
												resolvedErrorCode = CreateUserErrorCodeWrongPin;												
											
										break;
										
									case -6000:
										if ( errorCode == LoginErrorCodeNotYetRegistered.getValue() )
											resolvedErrorCode = LoginErrorCodeNotYetRegistered;
										else
											if ( errorCode == LoginErrorCodeWrongPassword.getValue() )
												resolvedErrorCode = LoginErrorCodeWrongPassword;
										break;
										
									case -7000:
										if ( errorCode == RecoverPasswordErrorCodeNotYetRegistered.getValue() )
											resolvedErrorCode = RecoverPasswordErrorCodeNotYetRegistered;
										else
											if ( errorCode == RecoverPasswordErrorCodeTooManyAttemps.getValue() )
												resolvedErrorCode = RecoverPasswordErrorCodeTooManyAttemps;
										break;
										
									// The chain is checked in order, but its eight values are
									// distinct, so the order does not change the result; e.g.
									// fromCode(-9000, -301) is
									// UserManagerGetUserInfoErrorCodeUserNotFound.
									case -9000:
										if ( errorCode == UserManagerLoginErrorCodeEmptyMsisdn.getValue() )
											resolvedErrorCode = UserManagerLoginErrorCodeEmptyMsisdn;
										else
											if ( errorCode == UserManagerLoginErrorCodeEmptyPwd.getValue() )
												resolvedErrorCode = UserManagerLoginErrorCodeEmptyPwd;
											else
												if ( errorCode == UserManagerLoginErrorCodeInvalidMsisdn.getValue() )
													resolvedErrorCode = UserManagerLoginErrorCodeInvalidMsisdn;
												else
													if ( errorCode == UserManagerRegisterErrorCodeInvalidMsisdn.getValue() )
														resolvedErrorCode = UserManagerRegisterErrorCodeInvalidMsisdn;
													else 
														if ( errorCode == UserManagerRegisterErrorCodeEmptyMsisdn.getValue() )
															resolvedErrorCode = UserManagerRegisterErrorCodeEmptyMsisdn;
														else
															if ( errorCode == UserManagerRegisterErrorCodeEmptyPin.getValue() )
																resolvedErrorCode = UserManagerRegisterErrorCodeEmptyPin;
															else
																if ( errorCode == UserManagerGetUserInfoErrorCodeUserNotLogged.getValue() )
																	resolvedErrorCode = UserManagerGetUserInfoErrorCodeUserNotLogged;
																else
																	if ( errorCode == UserManagerGetUserInfoErrorCodeUserNotFound.getValue() )
																		resolvedErrorCode = UserManagerGetUserInfoErrorCodeUserNotFound;
										break;
										
									case -10000:
										if ( errorCode == GetFriendsErrorCodeDeviceIdNotMatch.getValue() )
											resolvedErrorCode = GetFriendsErrorCodeDeviceIdNotMatch;
										else
											if ( errorCode == GetFriendsErrorCodePhoneBookIsEmpty.getValue() )
												resolvedErrorCode = GetFriendsErrorCodePhoneBookIsEmpty;
											else
												if ( errorCode == GetFriendsErrorCodeContactsNotFound.getValue() )
													resolvedErrorCode = GetFriendsErrorCodeContactsNotFound;
										break;
										
									case -12000:
										if ( errorCode == GetUnreadMessagesErrorCodeInvalidJsonVersion.getValue() )
											resolvedErrorCode = GetUnreadMessagesErrorCodeInvalidJsonVersion;
										break;
										
									case -19000:
										if ( errorCode == UpdateProfileErrorCodeWrongPassword.getValue() )
											resolvedErrorCode = UpdateProfileErrorCodeWrongPassword;
										break;
										
									// Unknown groups leave the result null, the same outcome as an
									// unmatched code in a known group.
									default:
										break;
								}		

		return resolvedErrorCode;
	}

};
