/*
 * Parent-linked rule whose parameter is split into a file name and an MD5 sum, and whose logging
 * adds the command line.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.parser.FileParser;
import valvirel.core.logging.CefEvent;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class FileRule extends RuleWithParent
{
	private final String fileName;
	private final String md5sum;


	public FileRule(RuleType type, String parameter, Action action, ArmrActionableRule armrActionableRule)
	throws InvalidRuleException
	{
		// Same as the next constructor, with no parent.
		this(type, parameter, action, null, armrActionableRule);
	}


	public FileRule(RuleType type, String parameter, Action action, Rule parent, ArmrActionableRule armrActionableRule)
	throws InvalidRuleException
	{
		super(type, parameter, action, parent, armrActionableRule);
		// Uses the parameter already stored by the superclass; the first part becomes the file
		// name and the second the MD5 sum.
		String[] parts = FileParser.splitParameter(this.parameter);
		this.fileName = parts[0];
		this.md5sum = parts[1];
	}


	public String getFileName()
	{
		return fileName;
	}


	public String getMd5sum()
	{
		return md5sum;
	}


	public final void logEvent(String s, String... arguments)
	{
		if (!this.shouldLog)
		{
			return;
		}
		CefEvent event = this.makeCefEvent(s);
		// The arguments are joined with single spaces, e.g. {"ls", "-l"} gives "ls -l".
		event.addExtension("commandLine", StringUtils.join(arguments, " "));
		event.commit();
	}
}
