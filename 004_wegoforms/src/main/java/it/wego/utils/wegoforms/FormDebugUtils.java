/*
 * Renders a repository's components as indented text trees, one line per component holding its
 * compacted id and description, linked either by parent id or by container id. Both walks index
 * every component by that link and file components without one under a random key that no real id
 * can equal. They then descend depth-first with an explicit stack, indenting four spaces per
 * level.
 */
package it.wego.utils.wegoforms;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.util.Collection;
import java.util.Stack;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormDebugUtils {
	
	private static final Logger logger=LoggerFactory.getLogger(FormDebugUtils.class);
	
	public static String printComponentTreeByInheritance(ComponentRepository componentRepository){
		
		StringBuilder stringBuilder=new StringBuilder();
		
		Iterable<Component> allComponents=componentRepository.findAllComponents();
		logger.debug("got {} components",Iterables.size(allComponents));
		final String rootComponentParentId=UUID.randomUUID().toString();
		
		Multimap<String,Component> componentsByParentId=Multimaps.index(allComponents, new Function<Component, String>() {

			@Override
			public String apply(Component input) {
				return Objects.firstNonNull(input.getParentId(), rootComponentParentId);
			}
		});
		
		final Stack<Object[]> iterationStack = new Stack<Object[]>();
		Collection<Component> root=componentsByParentId.get(rootComponentParentId);
		// getOnlyElement throws unless exactly one component lacks a parent id. Components whose
		// parent id names no component are never reached.
		iterationStack.push(new Object[] {0,Iterables.getOnlyElement(root)});
		while(!iterationStack.isEmpty()){
			Object[] node = iterationStack.pop();
			int depth = (Integer)node[0];
			Component currentNode = (Component)node[1];

			stringBuilder.append(StringUtils.leftPad("", depth*4))
				.append(getCompactId(currentNode.getComponentId()))
				.append(" (").append(currentNode.getDescription()).append(")")
				.append("\n");
			
			// Children are sorted by Component's natural order and pushed in that order, so they
			// pop and print in reverse sorted order.
			for(Component child:Sets.newTreeSet(componentsByParentId.get(currentNode.getComponentId()))){
				iterationStack.push(new Object[]{depth+1,child});
			}
		}
		
		return stringBuilder.toString();
	}
	
	public static String printComponentTreeByContainer(ComponentRepository componentRepository){
		
		StringBuilder stringBuilder=new StringBuilder();
		
		Iterable<Component> allComponents=componentRepository.findAllComponents();
		logger.debug("got {} components",Iterables.size(allComponents));
		final String rootComponentParentId=UUID.randomUUID().toString();
		
		Multimap<String,Component> componentsByParentId=Multimaps.index(allComponents, new Function<Component, String>() {

			@Override
			public String apply(Component input) {
				return Objects.firstNonNull(input.getContainerId(), rootComponentParentId);
			}
		});
		
		final Stack<Object[]> iterationStack = new Stack<Object[]>();
		// Several roots are allowed here; with none, the result is an empty string.
		Collection<Component> root=Sets.newTreeSet(componentsByParentId.get(rootComponentParentId));
		for(Component child:root){
			iterationStack.push(new Object[] {0,child});
		}
		while(!iterationStack.isEmpty()){
			Object[] node = iterationStack.pop();
			int depth = (Integer)node[0];
			Component currentNode = (Component)node[1];

			stringBuilder.append(StringUtils.leftPad("", depth*4))
				.append(getCompactId(currentNode.getComponentId()))
				.append(" (").append(currentNode.getDescription()).append(")")
				.append("\n");
			
			for(Component child:Sets.newTreeSet(componentsByParentId.get(currentNode.getComponentId()))){
				iterationStack.push(new Object[]{depth+1,child});
			}
		}
		
		return stringBuilder.toString();
	}
	
	public static String getCompactId(String id){
		// Shortens each dot-terminated segment to its first character and keeps the last segment
		// whole: "it.wego.forms.Field" becomes "i.w.f.Field".
		return id.replaceAll("([^.])[^.]*[.]", "$1.");
	}
	
}
