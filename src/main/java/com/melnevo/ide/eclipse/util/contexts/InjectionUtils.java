package com.melnevo.ide.eclipse.util.contexts;

import java.lang.annotation.Annotation;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for Eclipse 4 dependency injection. */
public final class InjectionUtils {

	/** Not instantiable. */
	private InjectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates the handler in a child of the context whose active selection is the given object and invokes its
	 * method with the given annotation (e.g. <code>@Execute</code>); returns the method's result, or the default
	 * value if it has no such method.
	 */
	public static Object makeAndInvokeWithSelection(Class<?> handlerClass, Class<? extends Annotation> qualifier,
			IEclipseContext context, Object selection, Object defaultValue) {
		IEclipseContext child = context.createChild();
		try {
			child.set(IServiceConstants.ACTIVE_SELECTION, selection);
			Object handler = ContextInjectionFactory.make(handlerClass, child);
			return ContextInjectionFactory.invoke(handler, qualifier, child, defaultValue);
		} finally {
			child.dispose();
		}
	}
}
