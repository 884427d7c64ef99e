package com.torberel.imagealigner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A singleton implementer that represents the algorithm that creates a 
 * "magic number" for this date.
 * 
 *
 */
public class MagicGenerator implements CommandLineArgument{


	/** constants used in the frmula to compute the number **/
	public static final long YEAR_MULTIPLIER = 57L;
	public static final long MONTH_MULTIPLIER = 16665673L;
	public static final long DAY_MULTIPLIER = 46238219L;
	public static final long DIVIDENT = 14125679L;

	/**
	 * Created when the class loads. The constructor is private, so this is the only instance.
	 */
	private static MagicGenerator INSTANCE = new MagicGenerator();

	/**
	 * @return the singleton instance
	 */
	public static MagicGenerator getInstance(){
		return INSTANCE;
	}


	private MagicGenerator(){}

	/**
	 * @return the magic number for this day
	 */
	public int getMagicNumber(){
		// Uses today's date in the default time zone. Calendar.MONTH is zero-based, hence the +1.
		Calendar now = new GregorianCalendar();
		long ly = YEAR_MULTIPLIER * now.get(Calendar.YEAR);
		long lm = MONTH_MULTIPLIER * (now.get(Calendar.MONTH) + 1);
		long ld = DAY_MULTIPLIER * now.get(Calendar.DAY_OF_MONTH);
		long sum = ly + lm + ld;
		// Every term is positive, so the remainder lies in 0..14125678 and the int cast never
		// truncates. The largest month and day terms give 12 × 16665673 + 31 × 46238219 =
		// 1,633,372,865, plus 57 × year, far within long.
		long x = (sum) % DIVIDENT;
		return (int)x;
	}
	/**
	 * @param now the date to compute the magic number for
	 * @return the magic number for this day
	 */
	@SuppressWarnings("deprecation")
	public int getMagicNumber(Date now){
		// Same formula as above. Date.getYear counts from 1900 and getMonth is zero-based.
		long ly = YEAR_MULTIPLIER * (now.getYear() + 1900);
		long lm = MONTH_MULTIPLIER * (now.getMonth() + 1);
		long ld = DAY_MULTIPLIER * now.getDate();
		long sum = ly + lm + ld;
		long x = (sum) % DIVIDENT;
		return (int)x;
	}

	/**
	 * The main function used to print out the magic numbers.
	 * @param args
	 */
	public static void main(String[] args){
		// Prints 300 consecutive days and their numbers to stderr.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, 11);
		calendar.set(Calendar.YEAR, 2008);
		for (int i = 0; i < 300; i++) {
			Date date = calendar.getTime();
			System.err.println(new StringBuffer(" ")
			.append(date)
			.append(",")
			.append(INSTANCE.getMagicNumber(date))
			.toString());
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.imagealigner.CommandLineArgument#getParameters()
	 */
	public Parameters getParameters(){
		// Computed on each call, so the value follows the date when the parameters are built.
		return new Parameters().addParam(
				new Parameter.Builder("-magic")
					.value(this.getMagicNumber())
					.build()
				);
	}



}
