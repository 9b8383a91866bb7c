/*
 * Holds two shared d_2 constants, each built from 1L and a platform-authenticator availability
 * name.
 */
package app.auth2;

import h4.d_2;

public abstract class FidoExtensionKeys {
    public static final d_2 platformAuthenticatorAvailableForCredential = new d_2(1L, "is_user_verifying_platform_authenticator_available_for_credential");
    public static final d_2 platformAuthenticatorAvailable = new d_2(1L, "is_user_verifying_platform_authenticator_available");
}
