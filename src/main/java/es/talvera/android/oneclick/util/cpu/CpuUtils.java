/*
 * Reports CPU data from Linux sysfs and procfs. getInfo lists the entries under
 * /sys/devices/system/cpu that CPUFileFilter accepts, and reads each one's maximum, minimum and
 * current frequency from its cpufreq files by running cat. getSystemCpuUsage reads the first line
 * of /proc/stat twice, with a sleep in between. It then turns the growth in busy and idle counters
 * into a percentage. Read or parse failures come back as null, or as -1 inside the counter
 * helpers, and are never thrown.
 */
package es.talvera.android.oneclick.util.cpu;

import es.talvera.android.oneclick.pojo.cpu.CPU;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public abstract class CpuUtils {

	private static Integer getCPUFrequencyMax(String cpuName) {
		return(getCPUFrequency(cpuName, "cpuinfo_max_freq"));
	}

	private static Integer getCPUFrequencyMin(String cpuName) {
		return(getCPUFrequency(cpuName, "cpuinfo_min_freq"));
	}

	private static Integer getCPUFrequencyActual(String cpuName) {
		return(getCPUFrequency(cpuName, "scaling_cur_freq"));
	}

	/**
	 * Runs cat on /sys/devices/system/cpu/<cpuName>/cpufreq/<tipo> and reads all its output. The
	 * value is in kHz, so dividing by 1000 gives MHz: 1800000 becomes 1800. Any failure, such as a
	 * missing file or non-numeric text, yields null.
	 */
	private static Integer getCPUFrequency(String cpuName, String tipo) {
		ProcessBuilder cmd;
		String result="";
		Integer retorno;

		java.io.InputStream in = null;

		try {

			String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/" + cpuName + "/cpufreq/"+tipo };
			cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			in = process.getInputStream();
			byte[] re = new byte[1024];

			// Each read appends the whole 1024-byte buffer, so unfilled bytes become NUL
			// characters; trim() strips them before parsing.
			while(in.read(re) != -1)
				result = result + new String(re);

			in.close();

			retorno = Math.round(Long.valueOf(result.trim()) / 1000L);

		} catch (Throwable ex) {

			retorno = null;

		} finally {

			if(in != null)
				try {
					in.close();
				} catch (Throwable e) {}

		}

		return(retorno);
	}

	/**
	 * Builds one CPU per matching entry, named after the file. Any of its three frequencies may be
	 * null if that cpufreq file could not be read.
	 */
	public static List<CPU> getInfo() {

		CPU cpu;
		File dir = new File("/sys/devices/system/cpu/");
		File[] files = dir.listFiles(new CPUFileFilter());
		List<CPU> cpus = new ArrayList<CPU>();

		for (File file : files) {
			cpu = new CPU();
			cpu.setNombre(file.getName());
			cpu.setFrecuenciaMax(getCPUFrequencyMax(file.getName()));
			cpu.setFrecuenciaMin(getCPUFrequencyMin(file.getName()));
			cpu.setFrecuenciaActual(getCPUFrequencyActual(file.getName()));
			cpus.add(cpu);
		}

		return(cpus);
	}


	/**
	 * Splitting "cpu  user nice system idle ..." on single spaces leaves an empty token at index
	 * 1, so index 2 is user and index 5 is idle. Returns -1 if that token is not numeric.
	 */
	private static long getSystemIdleTime(String[] cpuInfoArray){
		long retorno = -1;
		try{
			retorno = Long.parseLong(cpuInfoArray[5]);
		}catch (NumberFormatException e){}
		return (retorno);
	}

	/**
	 * Busy time is the sum of every field from index 2 except idle at 5. A single non-numeric
	 * field makes the whole result -1.
	 */
	private static long getSystemBusyTime(String[] cpuInfoArray){

		long retorno = 0;

		for (int i = 2; i < cpuInfoArray.length; i++) {
			if (i != 5) {
				try {
					retorno += Long.parseLong(cpuInfoArray[i]);
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					return (-1);
				}
			}
		}

		return (retorno);
	}

	/**
	 * Example: busy goes from 1000 to 1300 and idle from 4000 to 4700. The total grows by 1000 and
	 * busy by 300, giving 30.0. Returns null if any sample failed, if the total did not grow, or
	 * if busy went down.
	 */
	private static Double getSystemCpuUsage(String cpuInfo1, String cpuInfo2) { //returns System CPU Usage in %

		String[] cpuInfoArray1 = cpuInfo1.split(" ");
		long idleTime1 = getSystemIdleTime(cpuInfoArray1);
		long busyTime1 = getSystemBusyTime(cpuInfoArray1);

		String[] cpuInfoArray2 = cpuInfo2.split(" ");
		long idleTime2 = getSystemIdleTime(cpuInfoArray2);
		long busyTime2 = getSystemBusyTime(cpuInfoArray2);

		if ((idleTime1 < 0) || (busyTime1 < 0) || (idleTime2 < 0) || (busyTime2 < 0) || ((busyTime2 + idleTime2) <=(busyTime1 + idleTime1)) || (busyTime2 < busyTime1)) {
			return null;
		}

		return (double)(busyTime2 - busyTime1) / (double)((busyTime2 + idleTime2) - (busyTime1 + idleTime1)) * 100;
	}

	/**
	 * Reads only the first line, which is the aggregate "cpu" counters line. Returns null on an
	 * IOException.
	 */
	private static String readSystemStat() {

		RandomAccessFile reader = null;
		String retorno;

		try {

			reader = new RandomAccessFile("/proc/stat", "r");
			retorno = reader.readLine();

		} catch (IOException ex) {

			retorno = null;

		} finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Throwable ex) {
				}
			}
		}

		return (retorno);
	}

	/**
	 * Blocks the calling thread for elapseTime milliseconds between the two samples. If the sleep
	 * is interrupted, the second sample is taken at once. Returns null if either read of
	 * /proc/stat fails.
	 */
	public static Double getSystemCpuUsage(long elapseTime) {

		String cpuInfo1 = readSystemStat();

		if(cpuInfo1 != null) {

			try {
				Thread.sleep(elapseTime);
			} catch (Exception ex) {
			}

			String cpuInfo2 = readSystemStat();

			if (cpuInfo2 != null)
				return (getSystemCpuUsage(cpuInfo1, cpuInfo2));

		}

		return (null);
	}

}
