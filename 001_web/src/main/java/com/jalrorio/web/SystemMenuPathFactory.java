/*
 * Declares one method that builds a SystemMenuPath chain for a given locale.
 */
package com.jalrorio.web;

import java.util.Locale;

public interface SystemMenuPathFactory {
	SystemMenuPath create(Locale locale);
}
