/*
 * Tests of `ProcessManager` that run real shell commands and record the listener's callbacks as
 * strings in order: `BEGIN`, each output line, then `END`. They check that stdout and stderr lines
 * all arrive between `BEGIN` and `END`, and that command strings split at spaces outside quotes.
 * They also check that an unclosed quote, or a program that cannot start, raises
 * `IllegalStateException`, and that a program reading stdin gets no input.
 */
package sune.util.jd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ProcessManagerTest
{
	static List<String> run(String command)
	{
		// A synchronized list, since output lines may be added from more than one thread.
		return run(command, Collections.synchronizedList(new ArrayList<>()));
	}
	
	static List<String> run(String command, List<String> events)
	{
		ProcessManager.create(command, new ProcessListener()
		{
			@Override
			public void onBegin()
			{
				events.add("BEGIN");
			}
			
			@Override
			public void onEnd()
			{
				events.add("END");
			}
			
			@Override
			public void onChange(String text)
			{
				events.add(text);
			}
		}).start();
		// Returns a copy so later callbacks cannot change the list the test inspects.
		return new ArrayList<>(events);
	}
	
	@Test
	void everyLineOfStdoutAndStderrArrivesBetweenBeginAndEnd()
	{
		// The loss was racy: a few runs show it.
		for(int i = 0; i < 10; i++)
		{
			List<String> events = run("sh -c \"echo a; echo b; echo c 1>&2; echo d\"");
			assertEquals(6, events.size(), events.toString());
			assertEquals("BEGIN", events.get(0));
			assertEquals("END", events.get(5));
			List<String> lines = new ArrayList<>(events.subList(1, 5));
			// Sorted because lines from stdout and stderr may interleave in any order.
			Collections.sort(lines);
			assertEquals(Arrays.asList("a", "b", "c", "d"), lines);
		}
	}
	
	@Test
	void commandLinesAreSplitAtSpacesOutsideQuotes()
	{
		assertEquals(Arrays.asList("BEGIN", "x", "END"), run("\"/bin/echo\" x"));
		// Unlike `Commands.from`, which lets an unclosed quote run to the end, `create` rejects
		// it.
		assertThrows(IllegalStateException.class, () -> ProcessManager.create("\"/bin/echo x", null));
		// The double space yields no empty argument, and the unclosed final quote keeps "c d" as
		// one argument.
		assertArrayEquals(new String[] { "-i", "a b", "-y", "c d" },
			Commands.from("-i \"a b\"  -y \"c d").getCommands());
		assertEquals(0, Commands.from("").getCommands().length);
	}
	
	@Test
	@Timeout(10)
	void aProgramThatAsksReadsNoAnswerAndOneThatCannotStartFails()
	{
		// `read` fails at end of input, so "no answer" shows the process got no stdin. The timeout
		// stops the test if it would block instead.
		assertEquals(Arrays.asList("BEGIN", "no answer", "END"), run("sh -c \"read answer || echo no answer\""));
		// Passed in so the events stay visible after `run` throws.
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		IllegalStateException failure = assertThrows(IllegalStateException.class,
			() -> run("/no/such/program -x", events));
		assertTrue(failure.getMessage().contains("/no/such/program"), failure.getMessage());
		// `BEGIN` and `END` are still delivered when the program cannot start.
		assertEquals(Arrays.asList("BEGIN", "END"), events);
	}
}
