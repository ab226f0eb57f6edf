/*
 * Fixed addresses that the app talks to: the config server and its path, the sign-in authority
 * template with its tenant, the requested scopes, and the profile API.
 */
package com.solvotia.player

// The content server, which serves the config.
const val BASE_URL = "http://localhost/"
const val PATH_CONFIG_URL = "config"

// Sign-in authority: String.format(AUTHORITY, TENANT, policy). The authorities in
// res/raw/auth_config_b2c.json must match what this gives.
const val TENANT = "tenant"
/**
 * The tenant fills both %1$s places, and %2$s takes the policy.
 */
const val AUTHORITY = "https://%1\$s.b2clogin.example/tfp/%1\$s.example/%2\$s/"
const val SCOPES = "https://tenant.example/api/read https://tenant.example/api/write"
const val API_URL = "http://localhost/api/me"
