/*
 * Screen-switching callbacks: an implementer shows home, login, profile, edit profile, password
 * change, blocked or verify.
 */
package com.norbenex.payhulk;

public interface InterComm{

    public void showHome();

    public void showLogin();

    public void showProfile();

    public void showEditProfile();

    public void showChangePass();

    public void showBlocked();

    public void showVerify();


}
