package com.garrobex.enterprise.p2e;

public final class BuildConfig {
}
