package com.mivilor.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Stands in for a phone whose hidden telephony service answers: Robolectric's runner, told to leave
 * com.android.internal.telephony.ITelephony to the app's class path, where stubs/app declares the
 * methods old phones had (isRinging, isOffhook, endCall, answerRingingCall, showCallScreen).
 * Robolectric's own ITelephony has none of them. Runs use it with PhoneTelephonyManager as shadow.
 */
public class RingingPhoneRunner extends RobolectricTestRunner
{
	public RingingPhoneRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony")
				.build();
	}
}
