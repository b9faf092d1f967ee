package com.yc.basis.entity;

public class User {
    public boolean isVip;
    /** Membership end in epoch milliseconds; 0 or less never lapses. */
    public long time;
}
