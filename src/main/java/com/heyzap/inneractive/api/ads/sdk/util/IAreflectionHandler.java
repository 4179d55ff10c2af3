package com.heyzap.inneractive.api.ads.sdk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls methods by name, for APIs that may be missing on older platforms.
 */
public class IAreflectionHandler {

	public static class MethodBuilder {
		private final Object mTarget;
		private final String mMethodName;
		private final List<Class<?>> mParamTypes = new ArrayList<Class<?>>();
		private final List<Object> mParams = new ArrayList<Object>();

		public MethodBuilder(Object target, String methodName) {
			mTarget = target;
			mMethodName = methodName;
		}

		public MethodBuilder addParam(Class<?> type, Object value) {
			mParamTypes.add(type);
			mParams.add(value);
			return this;
		}

		/**
		 * Looks up the public method with the added parameter types on the target's class and
		 * invokes it. Any failure is thrown to the caller.
		 */
		public Object execute() throws Exception {
			return mTarget.getClass()
					.getMethod(mMethodName, mParamTypes.toArray(new Class<?>[0]))
					.invoke(mTarget, mParams.toArray());
		}
	}
}
