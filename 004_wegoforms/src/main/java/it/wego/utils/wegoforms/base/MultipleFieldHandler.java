/*
 * Renders a repeating group of child fields as a div-based table and parses it back into a list
 * value. The full render builds one row per data item (at least the component's minimum), a header
 * of child labels, a delete button per row and an add-row button, and hands element ids and an
 * action URL to the multipleField JS and CSS templates. The client calls the renderNewFieldRow
 * action, served by handleAction, to get one more row for a given index. Each cell is a copy of a
 * child placed inside a copy of this container whose name carries the row index; parseValue
 * rebuilds the same copies from the indices found in the submitted data.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.data.MapBean;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.object.AttributeTransformer;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentBuilder;
import it.wego.utils.wegoforms.object.ComponentUtils;
import it.wego.utils.wegoforms.parsing.WgfValue;
import it.wego.utils.wegoforms.parsing.WgfValueUtils;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.MultipleField")
public class MultipleFieldHandler extends ContainerHandler implements ComponentRenderer, ComponentHandler {

	/**
	 * Used both as the action handler key of handleAction and to build the addFieldUrl passed to
	 * the JS template, so the two must stay equal.
	 */
	public static final String RENDER_NEW_FIELD_ROW_ACTION = "renderNewFieldRow";

	/**
	 * Instance data key that handleAction reads to learn the index of the row it must build; its
	 * string form must parse as an integer.
	 */
	public static final String ADDITIONAL_ROW_INDEX_PARAM = "additionalRowIndex";

	/**
	 * Text from the "mul-rowLabel" attribute, appended after the localized caption of the add and
	 * delete buttons.
	 */
	public String getRowLabelDisplay() {
		return getComponent().getAttributeDisplay("mul-rowLabel");
	}

	/**
	 * All building runs in the instance initializer of the anonymous result, so the DOM and the
	 * js/css streams are filled when the result is constructed.
	 */
	@Override
	public BuilderDomRenderingResult addComponentsAndRender(Element baseElement) throws Exception {
		return new BuilderDomRenderingResult(baseElement) {

			{
				Map<String, String> jsData = Maps.newHashMap();
				Element tbody = getDocument().createElement("div");
				MultipleFieldHandler.this.addClassToElement(tbody, "wgf-multipleFieldTable");
				jsData.put("multipleFieldRootTableId", getIdForElement(tbody));
				baseElement.appendChild(tbody);
				// add head
				Element head = getDocument().createElement("div");
				MultipleFieldHandler.this.addClassToElement(head, "wgf-multipleFieldTableHead");
				tbody.appendChild(head);
				// add rows
				
				int min = MultipleFieldHandler.this.getComponent().getMin().intValue();
				int dataLen = MultipleFieldHandler.this.getMultipleFieldData().size();
				// Row count: with min 2 and 3 data items there are 3 rows; with min 3 and 1 item
				// there are 3 rows, the last two rendering their children with no stored value.
				int count = Math.max(min, dataLen);
				List<Element> rows = Lists.newArrayListWithExpectedSize(count);
				// Rows are made before any cell so that each child column can append one cell to
				// every row; the hidden index span is the first node of each row.
				for (int i = 0; i < count; ++i) {
					Element row = MultipleFieldHandler.this.createMultipleFieldRow();
					tbody.appendChild(row);
					row.appendChild(MultipleFieldHandler.this.getMultipleRowIndexElement(i));
					rows.add(row);
				}

				List<Component> componentList = MultipleFieldHandler.this.getComponent().getComponentList();
				// Outer loop over children, inner over rows: each child adds one header span and
				// one cell per row, so header order and cell order within a row both follow the
				// child list.
				for (Component child : componentList) {
					// add head ceil;
					Element th = getDocument().createElement("span");
					MultipleFieldHandler.this.addClassToElement(th, "wgf-multipleFieldTableHeadLabel");
					head.appendChild(th);
					th.setTextContent(Strings.nullToEmpty(child.getDisplayLabel()));
					// populate ceils
					for (int i = 0; i < count; ++i) {
						Element cell = getDocument().createElement("div");
						MultipleFieldHandler.this.addClassToElement(cell, "wgf-multipleFieldTableCell");
						rows.get(i).appendChild(cell);
						MultipleFieldHandler.this.logger.debug("rendering multiple field cell = {} index = {}", child,
								i);
						// Each cell gets a fresh engine and a child copy bound to row i through a
						// container copy whose name ends in the index.
						appendRenderingResultsTo(cell, MultipleFieldHandler.this.getFormEngine().newFormEngine()
								.withComponent(MultipleFieldHandler.this.extendComponentForFieldIndex(i, child))
								.getRenderingResult());
					}
				}
				// Action cells are added only after every data cell, so the delete button ends
				// each row, as in handleAction.
				for (int i = 0; i < count; ++i) {
					MultipleFieldHandler.this.buildRowAction(rows.get(i), this);
				}
				Element nextRow = getDocument().createElement("div");

				MultipleFieldHandler.this.addClassToElement(nextRow, "wgf-multipleFieldTableActions");
				tbody.appendChild(nextRow);

				Element addRowButton = getDocument().createElement("button");
				MultipleFieldHandler.this.addClassToElement(addRowButton,
						"wgf-button wgf-multipleField-addRowButton");
				addRowButton.setTextContent(MultipleFieldHandler.this.getFormEngine().getLocalizationContext()
						.get("wgf.multipleField.addRow")
						+ " " + MultipleFieldHandler.this.getRowLabelDisplay());
				jsData.put("addRowButtonId", getIdForElement(addRowButton));
				nextRow.appendChild(addRowButton);

				// When buildActionUrl yields null the template receives the literal placeholder
				// instead of null.
				jsData.put("addFieldUrl", Objects.firstNonNull(MultipleFieldHandler.this.buildActionUrl(RENDER_NEW_FIELD_ROW_ACTION), "missingNewFieldRowUrl"));
				// The same jsData map feeds both the JS and the CSS template.
				getStringBuilderForStream("js").append(MultipleFieldHandler.this.renderTemplate("js/multipleField.js",
						jsData));
				getStringBuilderForStream("css").append(MultipleFieldHandler.this.renderTemplate("css/multipleField.css",
						jsData));
			}
		};
	}

	/**
	 * Appends a cell holding the delete button to the given row and adds that button's per-row
	 * script to the result's js stream; shared by the full render and handleAction so both produce
	 * the same row layout.
	 */
	protected void buildRowAction(Element appendHere, BuilderDomRenderingResult renderingResult) {
		Element rowActionCell = getDocument().createElement("div");
		addClassToElement(rowActionCell, "wgf-multipleFieldTableCellActions");
		appendHere.appendChild(rowActionCell);

		Element delRowButton = getDocument().createElement("button");
		addClassToElement(delRowButton, "wgf-button wgf-multipleField-delRowButton");
		delRowButton
				.setTextContent(getFormEngine().getLocalizationContext().get("wgf.multipleField.delRow") + " " + getRowLabelDisplay());
		rowActionCell.appendChild(delRowButton);
		renderingResult.getStringBuilderForStream("js").append(getJsForRow(getIdForElement(delRowButton)));
	}

	protected String getJsForRow(String deleteRowButtonId) {
		return renderTemplate("js/multipleFieldRow.js", ImmutableMap.of("deleteRowButtonId", deleteRowButtonId));
	}

	/**
	 * The index is stored as text of a hidden span; accepting Object lets both the int loop
	 * counter and the parsed Integer be passed.
	 */
	protected Element getMultipleRowIndexElement(Object rowIndex) {
		Element indexElement = getDocument().createElement("span");
		addClassToElement(indexElement, "hidden", "wgf-multipleRowIndex");
		indexElement.setTextContent(rowIndex.toString());
		return indexElement;
	}

	/**
	 * Names of the direct children, with null names dropped and duplicates collapsed by the set.
	 */
	protected Set<String> getComponentNames() {
		return Sets.newHashSet(Iterables.filter(Iterables.transform(getComponent().getComponentList(),
				ComponentUtils.getComponentToNameFunction()), Predicates.notNull()));
	}

	/**
	 * Resolves the data path: name "people" with mul-bindToName "list" reads "people.list";
	 * without a name only "list" is read; without mul-bindToName the component name is read.
	 * Having neither throws IllegalArgumentException.
	 */
	protected List getMultipleFieldData() {
		String bindToName = getComponent().getAttributeString("mul-bindToName");
		String componentName = getComponentName();
		Preconditions.checkArgument(getComponent().hasExplicitName() || !Strings.isNullOrEmpty(bindToName),
				"multiple container %s must have an explicit name or mul-bindToName!", getComponent());
		if (!Strings.isNullOrEmpty(bindToName)) {
			if (!Strings.isNullOrEmpty(componentName)) {
				bindToName = componentName + "." + bindToName;
			}
		} else {
			bindToName = componentName;
		}
		return getMultipleFieldData(bindToName);
	}

	/**
	 * Normalizes the stored value: null gives an empty list, a non-iterable value a one-item list,
	 * a List is returned as is and any other Iterable is copied.
	 */
	protected List getMultipleFieldData(String name) {
		Object data = getFormEngine().getInstanceDataValue(name);
		if (data == null)
			return Collections.emptyList();
		Iterable iterableData;
		if (data instanceof Iterable) {
			iterableData = (Iterable) data;
		} else {
			iterableData = Collections.singletonList(data);
		}
		return (iterableData instanceof List) ? (List) iterableData : Lists.newArrayList(iterableData);
	}

	protected Element createMultipleFieldRow() {
		Element row = getDocument().createElement("div");
		addClassToElement(row, "wgf-multipleFieldTableRow");
		return row;
	}

	/**
	 * Serves the add-row request by building a single row for the requested index and returning
	 * its rendered string.
	 */
	@WgfActionHandler(RENDER_NEW_FIELD_ROW_ACTION)
	public String handleAction() throws Exception {
		Element row = createMultipleFieldRow();
		return new BuilderDomRenderingResult(row) {

			{
				// The index value must be present; its toString form is parsed with
				// Integer.valueOf.
				Integer rowIndex = Integer.valueOf(MultipleFieldHandler.this.getFormEngine().getInstanceDataValue(ADDITIONAL_ROW_INDEX_PARAM).toString());
				row.appendChild(MultipleFieldHandler.this.getMultipleRowIndexElement(rowIndex));
				for (Component child : MultipleFieldHandler.this.getComponent().getComponentList()) {
					Element cell = getDocument().createElement("div");
					MultipleFieldHandler.this.addClassToElement(cell, "wgf-multipleFieldTableCell");
					row.appendChild(cell);
					appendRenderingResultsTo(cell, MultipleFieldHandler.this.getFormEngine().newFormEngine().getRenderingResult(
							MultipleFieldHandler.this.extendComponentForFieldIndex(rowIndex, child)));
				}
				// Delete cell goes last, matching the rows of the full render.
				MultipleFieldHandler.this.buildRowAction(row, this);
			}
		}.getResult();
	}

	/**
	 * Binds the static helper to this handler's component and engine.
	 */
	protected Component extendComponentForFieldIndex(int rowIndex, Component component) {
		return MultipleFieldHandler.extendComponentForFieldIndex(rowIndex, component,
				getComponent(), getFormEngine());
	}

	/**
	 * Copy of the container whose name gets the row index: for index 3 an empty name becomes "3"
	 * and "people" becomes "people.3"; it keeps the original's own container and is marked
	 * disowned.
	 */
	public static Component extendContainerForFieldIndex(final int rowIndex, Component container) {
		return ComponentBuilder.newComponentBuilder().withParent(container)
				.withContainer(container.getContainer())
				.withAttribute("disowned", true)
				.withAttributeTransformers(
						ImmutableMap.of("name", new AttributeTransformer<String, String>() {

							@Override
							public String apply(String key, String value, Component component) {
								return Strings.isNullOrEmpty(value) ? String.valueOf(rowIndex)
										: value + "." + rowIndex;
							}
						})).buildComponent();
	}

	/**
	 * Copy of a child placed inside the indexed container copy, with its children extended too.
	 * Labels of components directly inside that container are blanked because the header row
	 * already shows them, and an empty referenceName falls back to the "name" attribute.
	 */
	public static Component extendComponentForFieldIndex(Component component, final Component container) {
		return ComponentBuilder.newComponentBuilder().withParent(component).withContainer(container)
				.withAttribute("disowned", true)
				.replaceParent(false)
				.extendChildren()
				// skip labels for childs
				.withAttributeTransformers(ImmutableMap.of("label", new AttributeTransformer<String, String>() {

					@Override
					public String apply(String key, String value, Component component) {
						if (Objects.equal(component.getContainerId(), container.getComponentId())) {
							return "";
						}
						return value;
					}
				}, "referenceName", new AttributeTransformer<String, String>() {

					@Override
					public String apply(String key, String value, Component component) {
						if (!Strings.isNullOrEmpty(value))
							return value;
						return (String) component.getAttribute("name");
					}
				}))
				.buildComponent();
	}

	/**
	 * The container copy is registered first so the child copy can refer to it; the value returned
	 * by the second registration, not the local copy, is what gets rendered.
	 */
	public static Component extendComponentForFieldIndex(int rowIndex, Component component, Component container,
			FormEngine formEngine) {

		Component newContainer = extendContainerForFieldIndex(rowIndex, container);
		formEngine.getTemporaryComponentRepository().registerAnonymousComponent(newContainer, false);
		Component newComponent = extendComponentForFieldIndex(component, newContainer);
		return formEngine.getTemporaryComponentRepository().registerAnonymousComponent(newComponent, true);
	}

	/**
	 * Row indices come from the first segment of each instance data key under this component's
	 * name, kept only when numeric. The TreeSet sorts and deduplicates them, so keys for rows 0, 2
	 * and 2 give two values for 0 and 2, and gaps close up in the resulting list.
	 */
	@Override
	@WgfActionHandler("PARSING_ACTION")
	public Object parseValue() {
		String name = getComponent().getName();
		TreeSet<Integer> records = Sets.newTreeSet();
		for (String key : getFormEngine().getInstanceDataValuesByPrefix(name).keySet()) {
			String[] keys = MapBean.parseKeyPattern(key);
			if (MapBean.isNumber(keys[0])) {
				Integer indexInt = Integer.valueOf(keys[0]);
				records.add(indexInt);
			}
		}
		List<WgfValue> data = Lists.newArrayList();
		for (Integer index : records) {
			// Unlike rendering, these parsing copies are not registered in the temporary
			// repository.
			Component newContainer = extendContainerForFieldIndex(index, getComponent());
			List<Component> componentsToParse = Lists.newArrayList();
			for (Component child : getComponent().getComponentList()) {
				Component newComponent = extendComponentForFieldIndex(child, newContainer);
				componentsToParse.add(newComponent);
			}
			WgfValue valueForThisIndex = parseComponents(componentsToParse);
			data.add(valueForThisIndex);
		}
		// One parsed value per index, in ascending index order.
		return WgfValueUtils.newListWgfValue(getComponent(), data, null);
	}

}
