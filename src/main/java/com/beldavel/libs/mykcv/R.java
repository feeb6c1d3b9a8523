package com.beldavel.libs.mykcv;

public final class R {
    private R() {}
}
