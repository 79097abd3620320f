package com.melnevo.core.runtime;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;

/** Tests that the server start runs a trigger through init, execute and its post-trigger actions. */
class TriggerLifecycleTest {

	/** The steps the triggers went through. */
	private static final List<String> STEPS = new ArrayList<>();

	/** A trigger that records its steps and registers a post-trigger action. */
	public static class RecordingTrigger extends PrivilegedTriggerBase {

		@Override
		protected void postInitHook() {
			STEPS.add("init " + (messageBroker != null));
		}

		@Override
		public void execute() throws RescheduleRequestedException {
			STEPS.add("execute");
			addPostTriggerAction(indexLayer -> STEPS.add("post-trigger action"));
		}
	}

	/** A recording trigger that asks to be rescheduled. */
	public static class ReschedulingTrigger extends RecordingTrigger {

		@Override
		public void execute() throws RescheduleRequestedException {
			super.execute();
			throw new RescheduleRequestedException("busy");
		}
	}

	/** The post-trigger actions run after execute, and not when the trigger asks to be rescheduled. */
	@Test
	void runsLifecycleAndSkipsActionsOnReschedule(@TempDir Path folder) {
		PrintStream out = new PrintStream(new ByteArrayOutputStream());
		STEPS.clear();
		assertThat(ServerMain.run(new String[] { folder.toString(), "run", RecordingTrigger.class.getName() }, out))
				.isZero();
		assertThat(STEPS).containsExactly("init true", "execute", "post-trigger action");
		STEPS.clear();
		assertThat(ServerMain.run(new String[] { folder.toString(), "run", ReschedulingTrigger.class.getName() },
				out)).isOne();
		assertThat(STEPS).containsExactly("init true", "execute");
	}
}
