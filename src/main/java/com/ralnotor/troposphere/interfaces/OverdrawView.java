package com.ralnotor.troposphere.interfaces;

/**
 * A content view that lays out the bottom overdraw (the height covered by docked views) itself.
 */
public interface OverdrawView {
    void setBottomOverdraw(int overdraw);
}
