package valvirel.core.jaf;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class FileRuleExecUtils
{
	private final static MethodAccess<Boolean> FILE_CAN_EXECUTE
			= new MethodAccess<Boolean>("java/io/File.canExecute()Z");
	private static final boolean IS_JAVA4 = Environment.getEnvironment().getApplicationJRE().isJava4();

	private static final MethodAccess<String[]> GET_SYSTEM_ENVIRONMENT_1D
			= new MethodAccess<String[]>(ProGuardNames.valvirel_host_lang_ProcessHelper.replace('.','/') + ".getSystemEnvironment1D()[Ljava/lang/String;");


	private static final boolean IS_WINDOWS_FILE_SYSTEM = OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS);
	private static final String PATH_EQUALS = "PATH=";


	/**
	 * Checks if the provided command is allowed to be run.
	 */
	public static void checkExecRule(String commandStr, String[] envp, String dir) throws IOException
	{
		String matchedExec = findExecutableForCommand(commandStr, envp);
		// The rule is looked up by the resolved executable, not by the raw command text.
		FileRule rule = (FileRule)RuleSet.getRule(RuleType.FILE_EXEC, matchedExec);

		if (rule != null)
		{
			// The event is logged before the allow check, so denied runs are recorded too.
			rule.logEvent(matchedExec, commandStr);
			if (!rule.isAllowed()) throw makeExecException(matchedExec, dir);
		}
	}


	/**
	 * Checks if the provided command is allowed to be run.
	 */
	public static void checkExecRule(String[] cmdarray , String[] envp, String dir) throws IOException
	{
		// Merging comes first so that entry 0 holds the whole program path when a folder name
		// contains spaces.
		cmdarray = workaroundForSpaceInWindowsFolderName(cmdarray);
		String matchedExec = findExecutableForCommand(cmdarray[0], envp);
		FileRule rule = (FileRule)RuleSet.getRule(RuleType.FILE_EXEC, matchedExec);

		if (rule != null)
		{
			rule.logEvent(matchedExec, cmdarray);
			if (!rule.isAllowed()) throw makeExecException(matchedExec, dir);
		}
	}


	/**
	 * Same as check exec, but adapted to a List of args instead of an array.
	 */
	public static void checkExecRule(List<String> command, String[] envp, String dir) throws IOException
	{	checkExecRule(command.toArray(new String[command.size()]), envp, dir);
	}


	/**
	 * Will check if the command can possibly match a valid file after each array entry
	 * from the first of the array up to the last: this is a workaround for spaces(" ") in folder names on Windows.
	 *
	 * @return Either cmdarray unchanged or cmdarray.length > 0 and a subset of entries shrunk into one.
	 */
	public static String[] workaroundForSpaceInWindowsFolderName(String[] cmdarray)
	{
		// Off Windows, or with no entries, the array is returned as given.
		if (cmdarray.length == 0 || !IS_WINDOWS_FILE_SYSTEM)
			return cmdarray;

		int i = 0; //counter.

		StringBuilder cmd = new StringBuilder(cmdarray[i]); //accumulator.
		int eolimit = (cmdarray.length - 1); //limit: end index.
		while (! (new File(cmd.toString()).isFile()))
		{
			++i;
			//There is no physical file we could identify.
			if (i>eolimit)
			{	return cmdarray;
			}
			// E.g. {"C:\Program", "Files\a.exe", "-x"}: i reaches 1, the first two entries join,
			// and shrink gets length 3 - 1 = 2.
			cmd.append(" ").append(cmdarray[i]);
		}

		//File.isFile() was true at a least one segmentation.
		return ((i==0)? cmdarray : ArraysUtils.shrink(cmdarray, cmd.toString(), (cmdarray.length - i) ));
	}



	public static IOException makeExecException(String matchedExec, String dir)
	{
		// Same message form as the JDK's own process-start failure, with the directory added only
		// when given.
		StringBuilder sb = new StringBuilder("Cannot run program \"" ).append(matchedExec).append("\"");
		if (dir != null)
		{
			sb.append(" (in directory \"").append(dir).append("\")");
		}
		return new IOException(sb.toString());
	}


	/**
	 * Checks if the provided input files are allowed to be read and
	 * if the provided output files are allowed to be written.
	 *
	 * @param inputFiles Input files descriptor
	 * @param outputFiles Output files descriptor
	 * @throws java.io.IOException Thrown when one or more files are not allowed to be read or written
	 */
	public static void checkFileReadAndWriteRule(String[] inputFiles, String[] outputFiles) throws IOException
	{
		for (String file : inputFiles)
		{
			// Null entries are skipped, and without file system rule storage every file passes.
			// Inputs are checked before outputs, and the first denial throws.
			if (file != null)
			{
				FileSystemRuleStorage rulesStorage
						= (FileSystemRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
				if (rulesStorage != null && !rulesStorage.canReadTo(file))
				{
					throw new IOException("Cannot read " + file);
				}
			}
		}

		for (String file : outputFiles)
		{
			if (file != null)
			{
				FileSystemRuleStorage rulesStorage
						= (FileSystemRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
				if (rulesStorage != null && !rulesStorage.canWriteTo(file))
				{
					throw new IOException("Cannot write " + file);
				}
			}
		}
	}


	private static String findExecutableForCommand(String command, String[] envp)
	{
		// Absolute commands are returned unchanged and are not searched on PATH.
		if (!(new File(command)).isAbsolute())
		{
			// On Windows the PATH variable name is matched ignoring case ("Path" there).
			boolean caseSensitivePath = !IS_WINDOWS_FILE_SYSTEM;
			// On Windows, a name that does not end in a dot and alphanumerics gets ".exe", e.g.
			// "notepad" becomes "notepad.exe" while "run.bat" stays.
			if (IS_WINDOWS_FILE_SYSTEM && !command.matches(".*\\.\\p{Alnum}*$"))
			{
				command = command + ".exe";
			}

			String[] fullPaths = getEnvpPathArray(caseSensitivePath, envp);

			for (String path : fullPaths)
			{
				File file = new File(path, command);
				// since Java 6, java.io.File.canExecute() method is available
				if (file.exists())
				{
					// Before Java 6, or when canExecute is unavailable, existence alone qualifies
					// a file.
					if (!JREInfo.getHostInfo().isJava6Plus()
						|| !FILE_CAN_EXECUTE.isSupported()
						|| FILE_CAN_EXECUTE.invoke(file).booleanValue())
					{
						try
						{
							// If canonicalizing fails, the search moves on to the next PATH
							// directory.
							return file.getCanonicalPath();
						}
						catch (IOException e)
						{
							//no-op
						}
					}
				}
			}
		}

		// With no match the command is returned as given, including any added ".exe".
		return command;
	}


	static String[] getEnvpPathArray(boolean pathCaseSensitive, String[] envp)
	{
		// Only on Java 4 is a null envp replaced by the system environment. Otherwise a null envp
		// means no PATH search.
		if (envp == null && IS_JAVA4)
		{
			envp = GET_SYSTEM_ENVIRONMENT_1D.invokeStatic();
		}

		if (envp != null)
		{
			for (String var : envp)
			{
				// Only the name test uses upper case, and the value is cut from the original
				// string. The first PATH entry wins, e.g. "Path=a;b" gives {"a", "b"} on Windows.
				String currentVar = pathCaseSensitive ? var : var.toUpperCase();
				if (currentVar.startsWith(PATH_EQUALS))
				{
					return var.substring(PATH_EQUALS.length()).split(File.pathSeparator);
				}
			}
		}

		return new String[0];
	}
}
