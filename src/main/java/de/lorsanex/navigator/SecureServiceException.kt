/*
 * Carries a short failure code, which also serves as the exception message.
 */
package de.lorsanex.navigator

import java.io.IOException

class SecureServiceException(val code: String) : IOException(code)
