/*
 * Generates random strings and numbers, optionally from one seeded generator held in the static
 * field rnd. initialize(Number) creates that generator, the seed overloads adjust it and terminate
 * drops it. While rnd is null, string, normal and value(min, max) fall back to unseeded sources,
 * so repeatable results are only possible between initialize and terminate. Because the field is
 * static, every instance of the class in the JVM shares one generator, and random() and the
 * no-argument value() never read it.
 */
package ru.fentetec.platform.business.runtime.oracle;

import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;

import ru.fentetec.platform.business.runtime.util.RandomUtils;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@PackageImplementation
public class dbms_random extends Package {
	private static final long serialVersionUID = 1961744965848994065L;
	/**
	 * Null until initialize(Number) runs and null again after terminate; each method that uses it
	 * checks for null first.
	 */
	private static Random rnd = null;
	
	/**
	 * Does nothing, so no generator exists until initialize(Number) is called.
	 */
	@Override
	public void initialize() {	}

    /**
     * The option is matched without case against P, X, A and L; anything else, including a null or
     * empty option, gives upper-case letters.
     */
    public Varchar2 string(Varchar2 opts, Number len){
        String opt = "";
        if (opts != null && !opts.isNull_booleanValue()) {
            opt = opts.getValue();
        }

        // A null length fails with -6502 before any string is built.
        if (len.isNull_booleanValue()){
            throw new CoreRuntimeException(-6502);
        }
    	
        String randStr = null;

        // Lengths above 4000 are clipped, so 5000 becomes 4000; a negative length returns a null
        // string below.
        int lenght = len.getIntValue() > 4000 ? 4000 : len.getIntValue();
        if (lenght < 0) {
            return new Varchar2(randStr);
        }
    	if ("P".equalsIgnoreCase(opt.toString()))	//	the returned string can contain printable characters
    	{
    		// The seeded call draws code points from 0x20 up to but not including 0x7F, the same
    		// range randomAscii uses, so both paths give the same kind of characters.
    		if (rnd != null)
    			randStr = RandomStringUtils.random(lenght, 0x20, 0x7F, false, false, null, rnd);
    		else
    			randStr = RandomStringUtils.randomAscii(lenght);
    	}
    	else if ("X".equalsIgnoreCase(opt.toString()))	//	the string contains upper case alphanumeric characters
    	{
    		// Letters and digits are drawn and then upper-cased, so X never yields lower-case
    		// letters.
    		if (rnd != null)
    			randStr = RandomStringUtils.random(lenght, 0x20, 0x7F, true, true, null, rnd).toUpperCase();
    		else
    			randStr = RandomStringUtils.randomAlphanumeric(lenght).toUpperCase();
    	}
    	else if ("A".equalsIgnoreCase(opt.toString()))	//	the string contains upper case and/or lower case characters. The case of a character retains its original value, that is, the character is not upper- or lowercased. 
    	{
    		if (rnd != null)
    			randStr = RandomStringUtils.random(lenght, 0x20, 0x7F, true, false, null, rnd);
    		else
    			randStr = RandomStringUtils.randomAlphabetic(lenght);
    	}
    	else if ("L".equalsIgnoreCase(opt.toString()))	//	the string contains only lower case alphabetic characters
    	{
    		if (rnd != null)
    			randStr = RandomStringUtils.random(lenght, 0x20, 0x7F, true, false, null, rnd).toLowerCase();
    		else
    			randStr = RandomStringUtils.randomAlphabetic(lenght).toLowerCase();
    	}
    	else	//	default: upper case alphabetic characters
    	{
    		if (rnd != null)
    			randStr = RandomStringUtils.random(lenght, 0x20, 0x7F, true, false, null, rnd).toUpperCase();
    		else
    			randStr = RandomStringUtils.randomAlphabetic(lenght).toUpperCase();
    	}
    	return new Varchar2(lenght, randStr);
    }

    /**
     * Draws from the standard normal distribution, with mean 0 and deviation 1, using the shared
     * generator when it exists or a new unseeded Random otherwise.
     */
    public Number normal(){
        double num;
        if (this.rnd != null) {
            num = this.rnd.nextGaussian();
        } else {
            num = new Random().nextGaussian();
        }
        return new Number(num);
    }

    public Number random(){
        return new Number(RandomUtils.getRandomInt());
    }

    /**
     * A null seed gives an unseeded generator; seeds above Integer.MAX_VALUE, such as 2147483648,
     * fail with -1426.
     */
    public void initialize(Number seed){
    	if (seed == null || seed.isNull_booleanValue())
    	{
		    rnd = new Random();
	    	return;
    	}
    	if (Integer.MAX_VALUE < seed.getLongValue()) {
    		throw new CoreRuntimeException(-1426);
    	}

    	rnd = new Random(seed.getLongValue());
    }
    /**
     * Seeds from the hash code of the Varchar2 object; input longer than 2000 characters fails
     * with -6502, and null input is ignored.
     */
    public void seed(Varchar2 seed){
    	if (seed != null && !seed.isNull_booleanValue()) {
        	if (seed.getValue().length() > 2000)
    		    throw new CoreRuntimeException(-6502);
        	if (rnd != null)
    		    rnd.setSeed(seed.hashCode());
        	else
        		new Random().setSeed(seed.hashCode());
    	}
    }

    /**
     * Null seeds are ignored and seeds above Integer.MAX_VALUE fail with -1426; with no generator
     * the call has no effect.
     */
    public void seed(Number seed){
    	if (seed == null || seed.isNull_booleanValue())
    		return;
    	if (Integer.MAX_VALUE < seed.getLongValue())
    		throw new CoreRuntimeException(-1426);
    	if (rnd!=null)
    		rnd.setSeed(seed.getIntValue());
    }

    public void terminate(){
    	rnd = null;
    }

    /**
     * Scales a uniform draw in [0, 1) from min toward max using the long parts of both bounds; for
     * min 10, max 20 and a draw of 0.25 the result is 12.5. A null bound gives a null Number.
     */
    public Number value(Number min, Number max){
    	if (min.isNull_booleanValue() || max.isNull_booleanValue())
    		return Null.toNumber();
    	Double rndNum;
    	if (rnd == null)
    		rndNum = min.getLongValue() + Math.random() * (max.getLongValue() - min.getLongValue());
    	else
    		rndNum = min.getLongValue() + rnd.nextDouble() * (max.getLongValue() - min.getLongValue());
        return new Number(rndNum.doubleValue());
    }

    
    /**
     * Returns Math.random directly, ignoring any seeded generator.
     */
    @PackageImplFunction(name="value", resbase = "number")
    public Number value(){
    	return new Number(Math.random());
    }

}
