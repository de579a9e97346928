/*
 * Names the outcomes of the registration checks; RegistrationActivity switches on each to choose
 * the next step or to finish.
 */
package me.everything.mole.ui.activities.registration;

/**
 * Registration states that AuthPresenter posts on the store inside an AuthStatusResponse.
 */
public enum AuthenticationStatus {
    NEW_USER,
    USER_PHONE_VERIFIED,
    USER_REGISTER_SUCCESS,
    USER_REGISTER_FAILURE,
    LOGGED_IN_USER,
    NO_SIM,
    NO_CONNECTION
}
