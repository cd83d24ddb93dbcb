/*
 * Contract that supplies a form id and data, and saves submitted forms.
 */
package it.wego.utils.wegoforms;

import it.wego.utils.wegoforms.data.MapBean;

public interface FormHandler<E> {

	String getFormId();
	Object getFormData();
	E saveFormSubmit(MapBean formBean);

}
