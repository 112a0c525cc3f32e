package com.garrobex.enterprise.bscp;

public final class BuildConfig {
}
