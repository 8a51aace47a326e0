/*
 * Receives the password or gesture that a confirm dialog accepted.
 */
package com.prisaza.bitpocket.components;

public interface OnPasswordConfirmListener {
    void onPasswordConfirm(String password);
}
