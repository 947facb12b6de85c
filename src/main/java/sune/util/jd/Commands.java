package sune.util.jd;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates command providers from argument strings.
 * 
 * @see CommandProvider
 */
public final class Commands
{
	/**
	 * Splits the given string into arguments at spaces. A double-quoted
	 * part stays one argument, without the quotes, even with spaces in it;
	 * a quote that is never closed runs to the end of the string.
	 * @param arguments - the arguments string
	 * @return the command provider of the split arguments
	 */
	public static CommandProvider from(String arguments)
	{
		List<String> list = new ArrayList<>();
		StringBuilder argument = new StringBuilder();
		boolean quoted = false;
		for(char c : arguments.toCharArray())
		{
			if(c == '"')
				quoted = !quoted;
			else if(c == ' ' && !quoted)
			{
				if(argument.length() > 0)
					list.add(argument.toString());
				argument.setLength(0);
			} else
				argument.append(c);
		}
		if(argument.length() > 0)
			list.add(argument.toString());
		String[] commands = list.toArray(new String[list.size()]);
		return () -> commands;
	}
}
