package com.melnevo.ide.eclipse.util.handlers;

import com.melnevo.ide.eclipse.util.contexts.InjectionUtils;

import javax.inject.Named;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Handler that adapts the active selection (or its first element) to a type and runs another handler with the
 * adapted object as its selection.
 *
 * @param <T> the type the selection is adapted to
 */
public abstract class AdaptingSelectionHandlerBase<T> {

	/** The handler run with the adapted selection. */
	private final Class<?> handlerClass;

	/** The type the selection is adapted to. */
	private final Class<T> adaptedType;

	/** Constructor. */
	protected AdaptingSelectionHandlerBase(Class<?> handlerClass, Class<T> adaptedType) {
		this.handlerClass = handlerClass;
		this.adaptedType = adaptedType;
	}

	/** Returns whether the selection adapts and the other handler can run with it. */
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object selection,
			IEclipseContext context) {
		T adapted = adapt(selection);
		return adapted != null && Boolean.TRUE
				.equals(InjectionUtils.makeAndInvokeWithSelection(handlerClass, CanExecute.class, context, adapted, true));
	}

	/** Runs the other handler with the adapted selection. */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Object selection, IEclipseContext context) {
		InjectionUtils.makeAndInvokeWithSelection(handlerClass, Execute.class, context, adapt(selection), null);
	}

	/** Adapts the selection, or its first element, to the type; <code>null</code> if it does not adapt. */
	private T adapt(Object selection) {
		Object element = selection instanceof IStructuredSelection structured ? structured.getFirstElement() : selection;
		return element == null ? null : Adapters.adapt(element, adaptedType);
	}
}
