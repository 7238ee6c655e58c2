package com.cylara.mobiaudit.common;

/**
 * A page that MobiAudit shows in its container; its title goes into the header.
 */
public interface HostPage {
	String getTitle();
}
