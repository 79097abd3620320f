package com.melnevo.core.config;

/**
 * The configuration of this server instance that the engine hands to triggers. The server's start has no
 * settings beyond its storage folder yet, so it holds nothing.
 */
public final class InstanceConfiguration {
}
