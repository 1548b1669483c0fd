/*
 * Implemented by activities that invite the friend at a list position.
 */
package com.zallavio.wordsinapic.sweden.activities;

public interface IFacebookInviteActivity
{
    public void InviteUser(int position);
}
