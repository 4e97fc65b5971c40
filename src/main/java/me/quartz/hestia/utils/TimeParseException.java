/*
 * Unchecked exception for time-parsing failures; both constructors pass the reason, and optionally
 * a cause, on to RuntimeException, so callers need not declare it.
 */
package me.quartz.hestia.utils;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

@DoNotRename
@ControlFlowObfuscation("disable")
@ExtensiveFlowObfuscation("disable")
public class TimeParseException extends RuntimeException {

	@ControlFlowObfuscation("disable")
	@ExtensiveFlowObfuscation("disable")
	public TimeParseException(String reason) {
		super(reason);
	}
	@ControlFlowObfuscation("disable")
	@ExtensiveFlowObfuscation("disable")
	public TimeParseException(String reason, Throwable cause) {
		super(reason, cause);
	}

}
