/*
 * Decides when queued report actions should be sent, using a stack of send triggers. The top of
 * the stack is the current trigger. getCurrentTrigger pops expired triggers, so shouldReport and
 * getNextTrigger both change the shared stack as time passes.
 */
package com.zalnovio.echo.reporting;

import com.zalnovio.echo.Constants;
import com.zalnovio.echo.logging.LogHelper;

import java.util.Iterator;
import java.util.Stack;

public class TriggerManager {
	/**
	 * Seconds since the epoch, taken once when the class loads; thresholds are measured from this
	 * point.
	 */
	static final long FIRST_RUN = System.currentTimeMillis() / 1000L;
	
	Stack<SendTrigger> mTriggers = new Stack<SendTrigger>();
	
	public TriggerManager() {
		this.setTriggers(this.createDefaultTriggers());
	}
	
	Stack<SendTrigger> createDefaultTriggers() {
		final Stack<SendTrigger> defaultSendTriggers = new Stack<SendTrigger>();

        if (Constants.MODE == Constants.Mode.PRODUCTION) {
			// The default single trigger has threshold 0, so it is never popped. It needs 10
			// actions in production and 5 in other modes, with a timeout of 900 * 1000 = 900000.
			defaultSendTriggers.push(new SendTrigger(0, 900 * 1000, 10));
        } else {
			defaultSendTriggers.push(new SendTrigger(0, 900 * 1000, 5));
        }

		return defaultSendTriggers;
    }
	
	void setTriggers(Stack<SendTrigger> triggers)
	{
		this.mTriggers = triggers;
		
		for(SendTrigger trigger : this.mTriggers){
			LogHelper.d(7, "Reports: SetTriggers " + trigger.toString());
		}
	}	
	
	private SendTrigger getCurrentTrigger()
	{
		if (this.mTriggers.empty())
			return null;
		
		// Example: FIRST_RUN = 1000 and the current time is 1090 seconds, so seconds = 90.
		long seconds = System.currentTimeMillis() / 1000L - FIRST_RUN;
		SendTrigger trigger = this.mTriggers.peek();
		
		// A top trigger with threshold 0 never expires. Otherwise triggers are popped while their
		// threshold is below the elapsed seconds, and the last one is always kept. Example:
		// thresholds 60 then 0 with 90 seconds elapsed pops the first and returns the second.
		if(trigger.threshold != 0) {
			while (trigger.threshold < seconds && this.mTriggers.size() > 1) {
				this.mTriggers.pop();
				trigger = this.mTriggers.peek();
				LogHelper.d(7, "Reports: threshold passed, moving to next trigger %s", trigger);
			}
		}
		
		return trigger;
	}
	
	public boolean shouldReport(int numActions) {
		SendTrigger trigger = this.getCurrentTrigger();
		// With no triggers every call reports, so sending is never held back.
		boolean shouldReport = true;
		
		if (trigger != null) {
			LogHelper.d(7, "Reports: shouldReport actionCount [%s of %s]", numActions, trigger.actions);
			// With the production default of 10, 9 actions returns false and 10 or more returns
			// true.
			shouldReport = trigger.actions <= numActions;
		}
		
		return shouldReport;
	}
	
	public Long getNextTrigger() {
		SendTrigger trigger = this.getCurrentTrigger();
		
		// Null here means no trigger is set, not a zero timeout.
		return trigger == null ? null : trigger.timeout;
	}
}
