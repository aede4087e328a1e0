/*
 * Builds one ArmrApp from the parse tree of a single app. The app header, requires clause and
 * other app declarations are read and validated first, because each rule needs the resulting
 * builder's language version and app name. For each rule declaration, the shared symbolTable field
 * is refilled with that rule's entries and handed to a validator picked by language version, which
 * yields the rule. Parameter, list, dictionary and value nodes are turned recursively into
 * ArmrObject values. Any invalid rule, a repeated rule name, or an app left with no rules ends in
 * InvalidArmrAppException.
 */
package renlera.impl.interpreter;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrFloat;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.grammar.ArmrBaseVisitor;
import renlera.api.grammar.ArmrParser;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.ArmrAppBuilder;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilder;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.factory.ArmrAppValidatorFactory;
import renlera.impl.factory.ArmrRuleValidatorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArmrSingleAppVisitor extends ArmrBaseVisitor<ArmrApp> {

	/**
	 * Holds only the rule currently being visited. visitArmrRuleDeclaration replaces it, and
	 * visitApp then passes it to the rule validator factory, so those two steps must stay in that
	 * order.
	 */
	private ArmrSymbolTable<String, ArmrObject> symbolTable;

	@Override
	public ArmrApp visitApp(ArmrParser.AppContext ctx) {
		// Must run before the loop, since every rule's validator needs
		// getRequiredLanguageVersion() and every rule needs getAppName().
		ArmrAppBuilder armrAppBuilder = createArmrAppBuilder(ctx);
		List<ArmrRule> rules = new ArrayList<>();
		for (ArmrParser.RuleDeclarationContext ruleDeclarationContext :ctx.ruleDeclaration()) {
			visitArmrRuleDeclaration(ruleDeclarationContext);
			// Created after the table is filled, so the validator sees this rule's entries and not
			// the previous rule's.
			Validatable<? extends ArmrRuleBuilder, InvalidArmrRuleException> validatable = 
					ArmrRuleValidatorFactory.createRuleValidator(armrAppBuilder.getRequiredLanguageVersion(), symbolTable);
			// A null validator skips the rule without an error. If every rule is skipped, the
			// empty check below rejects the app.
			if (validatable == null) {
				continue;
			}
			try {
				ArmrRule rule = validatable.validate().createArmrRule(armrAppBuilder.getAppName());
				// Linear scan over the rules kept so far, using ArmrString equality, so n rules
				// cost about n²/2 comparisons.
				if (containsRuleWithSameName(rules, rule.getRuleName())) {
					throw new InvalidArmrRuleException("duplicate rule name within the same app. Offending rule name \"" + 
							rule.getRuleName() + "\"");
				} else {
					rules.add(rule);
				}
			} catch (InvalidArmrRuleException iare) {
				// Rule failures are rethrown as app failures with the same message, so callers
				// only handle InvalidArmrAppException.
				throw new InvalidArmrAppException(iare.getMessage(), iare);
			}
		}
		if (rules.isEmpty()) {
			throw new InvalidArmrAppException("app \"" + armrAppBuilder.getAppName() + "\" does not contain any valid rules");
		} else {
			// The target array is typed ArmrRuleBase, so any rule of another ArmrRule type would
			// throw ArrayStoreException here.
			return armrAppBuilder.createArmrApp(rules.toArray(new ArmrRuleBase[rules.size()]));
		}
	}

	private ArmrList visitArmrParameterListDeclaration(ArmrParser.ParameterListDeclarationContext ctx) {
		return visitArmrParameterList(ctx.parameterList());
	}

	private ArmrList visitArmrParameterList(ArmrParser.ParameterListContext ctx) {
		// An absent parameter list gives a fresh empty ArmrList, not the shared ArmrList.EMPTY.
		if (ctx == null) {
			return new ArmrList();
		}
		List<ArmrObject> params = new ArrayList<ArmrObject>();
		for (ArmrParser.ParameterContext parameterContext : ctx.parameter()) {
			params.add(visitArmrParameter(parameterContext));
		}
		return new ArmrList(params.toArray(new ArmrObject[0]));
	}

	/**
	 * Alternatives are checked in a fixed order: dictionary, name-value pair, list, value. The
	 * result is null if none is present.
	 */
	private ArmrObject visitArmrParameter(ArmrParser.ParameterContext ctx) {
		if (ctx == null) {
			return null;
		} else if (ctx.dictionary() != null) {
			//visit dictionary
			return visitArmrDictionary(ctx.dictionary());
		} else if (ctx.dictionaryNVP() != null) {
			//visit dicnvp
			return visitArmrDictionaryNVP(ctx.dictionaryNVP());
		} else if (ctx.list() != null) {
			//visit list
			return visitArmrList(ctx.list());
		} else if (ctx.value() != null) {
			return visitArmrValue(ctx.value());
		}
		return null;
	}

	private ArmrObject visitArmrValue(ArmrParser.ValueContext ctx) {
		if (ctx != null) {
			// Float and integer tokens are parsed from their text, so an integer literal beyond
			// int range, such as 3000000000, throws NumberFormatException. A quoted string loses
			// one leading and one trailing quote, then \" becomes ", so "a \"b\"" yields a "b".
			// Other escapes are left as written.
			if (ctx.constant() != null) {
				//visit constant
				return new ArmrConstant(ctx.constant().getText());
			} else if (ctx.FLOAT() != null) {
				//visit float
				return new ArmrFloat(Float.parseFloat(ctx.FLOAT().toString()));
			} else if (ctx.INTEGER() != null) {
				//visit int
				return new ArmrInteger(Integer.parseInt(ctx.INTEGER().toString()));
			} else if (ctx.QUOTED_STRING() != null) {
				//visit string
				return new ArmrString(ctx.QUOTED_STRING().toString().replaceAll("^\"|\"$","").replace("\\\"", "\""));
			} else if (ctx.BOOLEAN() != null) {
				// The token must match the constant's toString() exactly. Any other spelling falls
				// through and returns null.
				if (ArmrBoolean.TRUE.toString().equals(ctx.BOOLEAN().toString())) {
					return ArmrBoolean.TRUE;
				} else if (ArmrBoolean.FALSE.toString().equals(ctx.BOOLEAN().toString())) {
					return ArmrBoolean.FALSE;
				}
			}
		}
		// Reached for a null context or an unmatched alternative. The null is then stored as-is in
		// the enclosing list.
		return null;
	}

	/**
	 * Maps each declaration's identifier to its parameter list. If an identifier repeats,
	 * HashMap.put keeps the last one.
	 */
	private Map<String, ArmrList> visitOtherArmrAppDeclaration(List<ArmrParser.OtherAppDeclarationContext> ctx) {
		if (ctx.isEmpty()) {
			return Collections.emptyMap();
		}
		HashMap<String, ArmrList> otherAppDeclarations = new HashMap<String, ArmrList>();
		for (ArmrParser.OtherAppDeclarationContext otherAppDeclarationContext : ctx) {
			otherAppDeclarations.put(otherAppDeclarationContext.IDENTIFIER().getText(), 
					visitArmrParameterListDeclaration(otherAppDeclarationContext.parameterListDeclaration()));
		}
		return otherAppDeclarations;
	}

	private void visitArmrRuleDeclaration(ArmrParser.RuleDeclarationContext ctx) {
		// A fresh table per rule keeps entries from an earlier rule out of this rule's validation.
		symbolTable = new ArmrSymbolTable<>();
		// The start name goes in first because getArmrRuleTypeKey lower-cases the first key it
		// iterates.
		symbolTable.put(ctx.startName.getText(), visitArmrParameterListDeclaration(ctx.parameterListDeclaration()));
		for (ArmrParser.NestedRuleDeclarationContext nestedRuleDeclarationContext : ctx.nestedRuleDeclaration()) {
			visitArmrNestedRuleDeclaration(nestedRuleDeclarationContext);
		}
		if (ctx.sourceCodeDeclaration() != null) {
			visitArmrSourceCodeDeclaration(ctx.sourceCodeDeclaration());
		}
	}

	private void visitArmrNestedRuleDeclaration(ArmrParser.NestedRuleDeclarationContext ctx) {
		// A nested declaration without parameters gets the shared ArmrList.EMPTY instance.
		if (ctx.parameterListDeclaration().parameterList() == null) {
			symbolTable.put(ctx.IDENTIFIER().getText(), ArmrList.EMPTY);
		} else {
			symbolTable.put(ctx.IDENTIFIER().getText(), visitArmrParameterListDeclaration(ctx.parameterListDeclaration()));
		}
	}

	/**
	 * Anything that is neither a dictionary nor a list is treated as a value. A null value context
	 * then yields null.
	 */
	private ArmrObject visitArmrExpression(ArmrParser.ExpressionContext ctx) {
		if (ctx == null) {
			return null;
		} else if (ctx.dictionary() != null) {
			//visit dictionary
			return visitArmrDictionary(ctx.dictionary());
		} else if (ctx.list() != null) {
			//visit list
			return visitArmrList(ctx.list());
		} else {
			//visit value
			return visitArmrValue(ctx.value());
		}
	}

	private ArmrList visitArmrList(ArmrParser.ListContext ctx) {
		return visitArmrExpressionList(ctx.expressionList());
	}

	/**
	 * A missing expression list returns the shared ArmrList.EMPTY, unlike visitArmrParameterList.
	 */
	private ArmrList visitArmrExpressionList(ArmrParser.ExpressionListContext ctx) {
		if (ctx == null) {
			return ArmrList.EMPTY;
		}
		List<ArmrObject> expressions = new ArrayList<ArmrObject>();
		for (ArmrParser.ExpressionContext expressionContext : ctx.expression()) {
			expressions.add(visitArmrExpression(expressionContext));
		}
		return new ArmrList(expressions.toArray(new ArmrObject[0]));
	}


	/**
	 * The pair's name is kept as an ArmrConstant of the identifier's text, and its value can be
	 * any expression.
	 */
	private ArmrNamedValue visitArmrDictionaryNVP(ArmrParser.DictionaryNVPContext ctx) {
		return new ArmrNamedValue(visitArmrNvpName(ctx.nvpName()), visitArmrNvpValue(ctx.nvpValue()));
	}

	private ArmrConstant visitArmrNvpName(ArmrParser.NvpNameContext ctx) {
		return new ArmrConstant(ctx.IDENTIFIER().getText());
	}

	private ArmrObject visitArmrNvpValue(ArmrParser.NvpValueContext ctx) {
		return visitArmrExpression(ctx.expression());
	}

	private ArmrList visitArmrDictionary(ArmrParser.DictionaryContext ctx) {
		return visitArmrDictionaryNVPList(ctx.dictionaryNVPList());
	}

	/**
	 * A dictionary becomes an ArmrList of ArmrNamedValue entries in source order.
	 */
	private ArmrList visitArmrDictionaryNVPList(ArmrParser.DictionaryNVPListContext ctx) {
		List<ArmrNamedValue> nvps = new ArrayList<ArmrNamedValue>();
		for (ArmrParser.DictionaryNVPContext dictionaryNVPContext : ctx.dictionaryNVP()) {
			nvps.add(visitArmrDictionaryNVP(dictionaryNVPContext));
		}
		return new ArmrList(nvps.toArray(new ArmrNamedValue[0]));
	}

	/**
	 * Adds two entries: the CODE token's text mapped to its parameter list, and the source body
	 * under SOURCE_CODE_KEY.
	 */
	private void visitArmrSourceCodeDeclaration(ArmrParser.SourceCodeDeclarationContext ctx) {
		symbolTable.put(ctx.CODE().getText(), visitArmrParameterListDeclaration(ctx.parameterListDeclaration()));
		symbolTable.put(ArmrGeneralConstants.SOURCE_CODE_KEY.toString(), visitArmrSourceCode(ctx.sourceCode()));
	}

	private ArmrString visitArmrSourceCode(ArmrParser.SourceCodeContext ctx) {
		// ANTLR's getText joins the child tokens' text, so tokens on hidden channels are not
		// included.
		return new ArmrString(ctx.getText());
	}

	/**
	 * Lower-cases whichever key the map's iterator returns first, so "Rule" becomes "rule". An
	 * empty map throws NoSuchElementException.
	 */
	public static ArmrConstant getArmrRuleTypeKey(Map<String, ArmrObject> symbolTable) {
		return new ArmrConstant(symbolTable.keySet().iterator().next().toLowerCase());
	}

	private static boolean containsRuleWithSameName(List<ArmrRule> rulesList, ArmrString ruleName) {
		for (ArmrRule rule : rulesList) {
			if (rule.getRuleName().equals(ruleName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The validator's result is cast to ArmrAppBuilder, so the factory must return a validator
	 * producing that type.
	 */
	private ArmrAppBuilder createArmrAppBuilder(ArmrParser.AppContext ctx) throws InvalidArmrAppException {
		ArmrList appValueList = visitArmrParameterListDeclaration(ctx.parameterListDeclaration());
		ArmrList requiresValueList = visitArmrParameterListDeclaration(ctx.requiresDeclaration().parameterListDeclaration());
		Map<String, ArmrList> otherAppDeclarations = visitOtherArmrAppDeclaration(ctx.otherAppDeclaration());
		
		return (ArmrAppBuilder) ArmrAppValidatorFactory.createAppValidator(appValueList, requiresValueList, otherAppDeclarations).validate();
	}
}
