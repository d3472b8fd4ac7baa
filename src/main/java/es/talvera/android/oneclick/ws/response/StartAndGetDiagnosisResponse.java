/*
 * Turns a service XML reply into an Activity that holds categories and diagnoses, where each
 * diagnosis carries actions, inputs with selectable values, and typed messages. parseResponse is
 * the entry point: it puts a new Activity in the shared field, reads the activity attributes, then
 * passes the categories element to parseCategories and the diagnoses element to parseDiagnoses,
 * which descend through parseDiagnosis, parseAction, parseInput and parseMessage. The category and
 * diagnosis parsers append straight into that shared Activity, so they depend on parseResponse
 * having created it first. A missing required attribute or element ends the parse with
 * WsNoTokenFoundException, and categories, diagnoses, actions, inputs and values are detached from
 * their parents as they are read.
 */
package es.talvera.android.oneclick.ws.response;

import es.talvera.android.oneclick.enums.schamanws.ActionType;
import es.talvera.android.oneclick.enums.schamanws.DiagnosisStatus;
import es.talvera.android.oneclick.enums.schamanws.InputType;
import es.talvera.android.oneclick.enums.schamanws.MessageType;
import es.talvera.android.oneclick.enums.schamanws.SeverityType;
import es.talvera.android.oneclick.enums.schamanws.ValueType;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Activity;
import es.talvera.android.oneclick.pojo.schamanws.Category;
import es.talvera.android.oneclick.pojo.schamanws.Diagnosis;
import es.talvera.android.oneclick.pojo.schamanws.Input;
import es.talvera.android.oneclick.pojo.schamanws.Message;
import es.talvera.android.oneclick.pojo.schamanws.Value;
import es.talvera.android.oneclick.util.DocumentUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.ws.exception.WsNoTokenFoundException;

import java.text.SimpleDateFormat;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Base de las respuestas que contienen una actividad de diagnóstico.
 */
public abstract class StartAndGetDiagnosisResponse extends SchamanWsResponseBase {

	/**
	 * Actividad
	 */
	private Activity activity;

	/**
	 * Returns null until parseResponse has run; each run stores a new Activity, so an object
	 * returned earlier is not updated by later parses.
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * The caller picks the type from the element name; the value is the trimmed text of the
	 * element together with its descendants.
	 */
	private Message parseMessage(final MessageType messageType, final Element messageNode) {
		if (DocumentUtils.isElementEmpty(messageNode) || !StringUtils.hasText(messageNode.attributeValue("id"))) {
			throw new WsNoTokenFoundException();
		}
		final Message message = new Message();
		message.setId(messageNode.attributeValue("id").trim());
		message.setType(messageType);
		message.setValue(messageNode.getStringValue().trim());
		return message;
	}

	/**
	 * The type text must match an InputType constant exactly, otherwise valueOf throws
	 * IllegalArgumentException, which parseResponse lets through unchanged.
	 */
	private Input parseInput(final Element inputNode) throws Throwable {
		final Input input = new Input();
		if (!StringUtils.hasText(inputNode.attributeValue("id")) || !StringUtils.hasText(inputNode.attributeValue("type"))) {
			throw new WsNoTokenFoundException();
		}
		input.setId(inputNode.attributeValue("id").trim());
		input.setType(InputType.valueOf(inputNode.attributeValue("type").trim()));
		if (StringUtils.hasText(inputNode.attributeValue("valuetype"))) {
			input.setValueType(ValueType.valueOf(inputNode.attributeValue("valuetype").trim()));
		}
		// Without a usable valuetype attribute the input falls back to ValueType.text, so this
		// parser never returns an input with no value type.
		if (input.getValueType() == null) {
			input.setValueType(ValueType.text);
		}
		if (StringUtils.hasText(inputNode.attributeValue("default"))) {
			input.setDef(inputNode.attributeValue("default").trim());
		}
		// Integer.valueOf turns "10" into 10, but "10px" throws NumberFormatException, which is
		// not caught here and aborts the whole parse, unlike a bad wait in parseAction.
		if (StringUtils.hasText(inputNode.attributeValue("length"))) {
			input.setLength(Integer.valueOf(inputNode.attributeValue("length").trim()));
		}
		if (StringUtils.hasText(inputNode.attributeValue("maxlength"))) {
			input.setMaxLength(Integer.valueOf(inputNode.attributeValue("maxlength").trim()));
		}
		if (StringUtils.hasText(inputNode.attributeValue("minlength"))) {
			input.setMinLength(Integer.valueOf(inputNode.attributeValue("minlength").trim()));
		}
		final String descrXpathExpression = "description";
		final Element descrNode = (Element) inputNode.selectSingleNode(descrXpathExpression);
		// The description child is required and must have content.
		if (DocumentUtils.isElementEmpty(descrNode)) {
			throw new WsNoTokenFoundException();
		}
		input.setDescr(descrNode.getStringValue().trim());
		final String valuesXpathExpression = "values";
		final Element valuesNode = (Element) inputNode.selectSingleNode(valuesXpathExpression);
		if (valuesNode != null) {
			final String valueXpathExpression = "values/value";
			// The path collects value elements under every values child, not only under the first
			// one found above.
			final List<?> valuesNodeList = inputNode.selectNodes(valueXpathExpression);
			for (final Object aValuesNodeList : valuesNodeList) {
				final Element valueNode = (Element) aValuesNodeList;
				// The list has already been built, so detaching the element here does not change
				// which elements the loop visits.
				valueNode.getParent().remove(valueNode);
				final Value value = new Value();
				if (StringUtils.hasText(valueNode.attributeValue("label"))) {
					value.setLabel(valueNode.attributeValue("label").trim());
				}
				// The label is optional but the text is required, so an element such as <value
				// label="Yes"/> with no text fails.
				if (DocumentUtils.isElementEmpty(valueNode)) {
					throw new WsNoTokenFoundException();
				}
				value.setValue(valueNode.getStringValue().trim());
				input.addValue(value);
			} // Fin valuesNodeList for
		}
		return input;
	}

	private Action parseAction(final Element actionNode) throws Throwable {
		final Action action = new Action();
		if (!StringUtils.hasText(actionNode.attributeValue("id")) || !StringUtils.hasText(actionNode.attributeValue("type"))) {
			throw new WsNoTokenFoundException();
		}
		action.setId(actionNode.attributeValue("id").trim());
		action.setType(ActionType.valueOf(actionNode.attributeValue("type").trim()));
		if (StringUtils.hasText(actionNode.attributeValue("mac"))) {
			action.setMac(actionNode.attributeValue("mac").trim());
		}
		final String descrXpathExpression = "description";
		final Element descrNode = (Element) actionNode.selectSingleNode(descrXpathExpression);
		if (DocumentUtils.isElementEmpty(descrNode)) {
			throw new WsNoTokenFoundException();
		}
		action.setDescr(descrNode.getStringValue().trim());
		final String warningXpathExpression = "warningmsg";
		final Element warningNode = (Element) actionNode.selectSingleNode(warningXpathExpression);
		if (!DocumentUtils.isElementEmpty(warningNode)) {
			action.setWarningMsg(warningNode.getStringValue().trim());
		}
		final String urlXpathExpression = "url";
		final Element urlNode = (Element) actionNode.selectSingleNode(urlXpathExpression);
		if (!DocumentUtils.isElementEmpty(urlNode)) {
			action.setUrl(urlNode.getStringValue().trim());
		}
		final String inputsXpathExpression = "inputs";
		final Element inputsNode = (Element) actionNode.selectSingleNode(inputsXpathExpression);
		// Each input goes through parseInput, so one malformed input aborts the action and with it
		// the whole parse.
		if (inputsNode != null) {
			final String inputXpathExpression = "inputs/input";
			final List<?> inputsNodeList = actionNode.selectNodes(inputXpathExpression);
			for (final Object anInputsNodeList : inputsNodeList) {
				final Element inputNode = (Element) anInputsNodeList;
				inputNode.getParent().remove(inputNode);
				action.addInput(parseInput(inputNode));
			}
		}
		final String waitXpathExpression = "wait";
		final Element waitNode = (Element) actionNode.selectSingleNode(waitXpathExpression);
		if (!DocumentUtils.isElementEmpty(waitNode)) {
			// A wait of "30" is stored as 30, while "abc" is ignored and leaves the wait unset.
			try {
				action.setWait(Integer.valueOf(waitNode.getStringValue().trim()));
			} catch (final NumberFormatException e) {
				// Un tiempo de espera no numérico se ignora
			}
		}
		return action;
	}

	private void parseDiagnosis(final Element diagnosisNode) throws Throwable {
		// The status must match a DiagnosisStatus constant exactly; severity, when present, must
		// match a SeverityType constant.
		if (!StringUtils.hasText(diagnosisNode.attributeValue("id")) || !StringUtils.hasText(diagnosisNode.attributeValue("status"))) {
			throw new WsNoTokenFoundException();
		}
		final Diagnosis diagnosis = new Diagnosis();
		diagnosis.setId(diagnosisNode.attributeValue("id").trim());
		diagnosis.setStatus(DiagnosisStatus.valueOf(diagnosisNode.attributeValue("status").trim()));
		// An absent result or the literal "null" leaves the result unset; otherwise
		// Boolean.valueOf gives true only for "true" in any letter case, so "1" or "yes" become
		// false.
		if (StringUtils.hasText(diagnosisNode.attributeValue("result")) && !"null".equals(diagnosisNode.attributeValue("result").trim())) {
			diagnosis.setResult(Boolean.valueOf(diagnosisNode.attributeValue("result").trim()));
		}
		if (StringUtils.hasText(diagnosisNode.attributeValue("severity"))) {
			diagnosis.setSeverity(SeverityType.valueOf(diagnosisNode.attributeValue("severity").trim()));
		}
		if (StringUtils.hasText(diagnosisNode.attributeValue("category"))) {
			diagnosis.setCategory(diagnosisNode.attributeValue("category").trim());
		}
		final String textXpathExpression = "text";
		final Element textNode = (Element) diagnosisNode.selectSingleNode(textXpathExpression);
		// The text child must exist but may be empty, unlike the description of an action or
		// input, which must have content.
		if (textNode == null) {
			throw new WsNoTokenFoundException();
		}
		diagnosis.setDescr(textNode.getStringValue().trim());
		final String conclusionXpathExpression = "conclusion";
		final Element conclusionNode = (Element) diagnosisNode.selectSingleNode(conclusionXpathExpression);
		if (conclusionNode != null) {
			diagnosis.setConclusion(conclusionNode.getStringValue().trim());
		}
		// Actions are detached and appended in document order, from every actions child.
		final String actionXpathExpression = "actions/action";
		final List<?> actionNodeList = diagnosisNode.selectNodes(actionXpathExpression);
		for (final Object anActionNodeList : actionNodeList) {
			final Element actionNode = (Element) anActionNodeList;
			actionNode.getParent().remove(actionNode);
			diagnosis.addAction(parseAction(actionNode));
		}
		// Every child element of messages is read; names other than error, warning and info, such
		// as "debug", are skipped without error, and message elements are not detached.
		final String messagesXpathExpression = "messages/*";
		final List<?> msgNodeList = diagnosisNode.selectNodes(messagesXpathExpression);
		for (final Object msgNode : msgNodeList) {
			final Element msgElement = (Element) msgNode;
			switch (msgElement.getName()) {
				case "error": {
					diagnosis.addMessage(parseMessage(MessageType.error, msgElement));
					break;
				}
				case "warning": {
					diagnosis.addMessage(parseMessage(MessageType.warning, msgElement));
					break;
				}
				case "info": {
					diagnosis.addMessage(parseMessage(MessageType.info, msgElement));
					break;
				}
			}
		} // Fin for messages
		// The diagnosis joins the activity only after all of its actions and messages have parsed.
		activity.addDiagnosis(diagnosis);
	}

	private void parseDiagnoses(final Element diagnosesNode) throws Throwable {
		final String xpathExpression = "diagnosis";
		// Only direct diagnosis children are read, in document order.
		final List<?> diagnosisNodeList = diagnosesNode.selectNodes(xpathExpression);
		for (final Object aDiagnosisNodeList : diagnosisNodeList) {
			final Element diagnosisNode = (Element) aDiagnosisNodeList;
			diagnosisNode.getParent().remove(diagnosisNode);
			parseDiagnosis(diagnosisNode);
		}
	}

	private void parseCategory(final Element categoryNode) {
		// A category needs content plus id and icon attributes; its text becomes the name.
		if (DocumentUtils.isElementEmpty(categoryNode) || !StringUtils.hasText(categoryNode.attributeValue("id")) || !StringUtils.hasText(categoryNode.attributeValue("icon"))) {
			throw new WsNoTokenFoundException();
		}
		final Category category = new Category();
		category.setId(categoryNode.attributeValue("id").trim());
		category.setIcon(categoryNode.attributeValue("icon").trim());
		category.setName(categoryNode.getStringValue().trim());
		activity.addCategory(category);
	}

	private void parseCategories(final Element categoriesNode) throws Throwable {
		final String xpathExpression = "category";
		// Only direct category children are read, in document order.
		final List<?> categoryNodeList = categoriesNode.selectNodes(xpathExpression);
		for (final Object aCategoryNodeList : categoryNodeList) {
			final Element categoryNode = (Element) aCategoryNodeList;
			categoryNode.getParent().remove(categoryNode);
			parseCategory(categoryNode);
		}
	}

	/**
	 * Runtime exceptions leave unchanged, and any checked exception becomes
	 * WsNoTokenFoundException.
	 */
	@Override
	protected void parseResponse(final Document document) {
		try {
			// A new Activity on each call drops anything a previous call parsed.
			activity = new Activity();
			// The activity must be a direct child of the root element, whatever the root is named.
			final String activityXpathExpression = "/*/activity";
			final Element activityNode = (Element) document.selectSingleNode(activityXpathExpression);
			if ((activityNode == null) || !StringUtils.hasText(activityNode.attributeValue("id")) || !StringUtils.hasText(activityNode.attributeValue("timestamp"))
					|| !StringUtils.hasText(activityNode.attributeValue("complete"))) {
				throw new WsNoTokenFoundException();
			}
			// A timestamp such as "05-03-21 14:07:09" reads as 5 March 2021, 14:07:09, with a
			// two-digit year.
			final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
			activity.setId(activityNode.attributeValue("id").trim());
			activity.setTimestamp(sdf.parse(activityNode.attributeValue("timestamp").trim()));
			// Boolean.valueOf gives true only for "true" in any letter case; any other text marks
			// the activity incomplete.
			activity.setComplete(Boolean.valueOf(activityNode.attributeValue("complete").trim()));
			final String categoriesXpathExpression = "categories";
			final Element categoriesNode = (Element) activityNode.selectSingleNode(categoriesXpathExpression);
			// The categories and diagnoses elements are required, but an empty <categories/> or
			// <diagnoses/> is accepted and yields no entries.
			if (categoriesNode == null) {
				throw new WsNoTokenFoundException();
			}
			parseCategories(categoriesNode);
			final String diagnosesXpathExpression = "diagnoses";
			final Element diagnosesNode = (Element) activityNode.selectSingleNode(diagnosesXpathExpression);
			if (diagnosesNode == null) {
				throw new WsNoTokenFoundException();
			}
			parseDiagnoses(diagnosesNode);
			// The survey link is optional and comes from the url of the action whose id is
			// survey_nok; unlike other values it is stored untrimmed.
			final String surveyUrlNoOkXpathExpression = "survey/actions/action[@id='survey_nok']/url";
			final Element surveyUrlNoOkNode = (Element) activityNode.selectSingleNode(surveyUrlNoOkXpathExpression);
			if (surveyUrlNoOkNode != null) {
				activity.setUrlSurveyNoOk(surveyUrlNoOkNode.getStringValue());
			}
		} catch (final RuntimeException re) {
			// WsNoTokenFoundException is unchecked, because parseMessage and parseCategory throw
			// it without a throws clause, so it passes here together with IllegalArgumentException
			// and NumberFormatException.
			throw re;
		} catch (final Throwable e) {
			// Checked failures, such as the ParseException from a malformed timestamp, are
			// reported as WsNoTokenFoundException without their cause.
			throw new WsNoTokenFoundException();
		}
	}
	
}
