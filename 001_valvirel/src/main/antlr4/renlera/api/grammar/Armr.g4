/*
 * ARMR: one or more apps, each with its required language version and its rules. A rule is a
 * typed declaration with a name, nested declarations and an optional code block.
 */
grammar Armr;

app : APP parameterListDeclaration '{' requiresDeclaration otherAppDeclaration* ruleDeclaration* '}' ;

requiresDeclaration : REQUIRES parameterListDeclaration ;

otherAppDeclaration : IDENTIFIER parameterListDeclaration ;

ruleDeclaration : startName=IDENTIFIER parameterListDeclaration '{' nestedRuleDeclaration* sourceCodeDeclaration? '}' ;

nestedRuleDeclaration : IDENTIFIER parameterListDeclaration ;

sourceCodeDeclaration : CODE parameterListDeclaration sourceCode ;

// One token, so the code keeps its whitespace and comments.
sourceCode : SOURCE_BLOCK ;

parameterListDeclaration : '(' parameterList? ')' ;

parameterList : parameter (',' parameter)* ;

parameter : dictionary | dictionaryNVP | list | value ;

expression : dictionary | list | value ;

list : '[' expressionList? ']' ;

expressionList : expression (',' expression)* ;

dictionary : '{' dictionaryNVPList '}' ;

dictionaryNVPList : dictionaryNVP (',' dictionaryNVP)* ;

dictionaryNVP : nvpName ':' nvpValue ;

nvpName : IDENTIFIER ;

nvpValue : expression ;

value : constant | FLOAT | INTEGER | QUOTED_STRING | BOOLEAN ;

// A constant may hold slashes, as in ARMR/2.3.
constant : IDENTIFIER ('/' (IDENTIFIER | FLOAT | INTEGER))* ;

APP : 'app' ;
REQUIRES : 'requires' ;
CODE : 'code' ;
BOOLEAN : 'true' | 'false' ;
FLOAT : '-'? [0-9]+ '.' [0-9]+ ;
INTEGER : '-'? [0-9]+ ;
QUOTED_STRING : '"' ('\\' . | ~["\\\r\n])* '"' ;
IDENTIFIER : [A-Za-z_] [A-Za-z0-9_\-]* ;
SOURCE_BLOCK : '{{' .*? '}}' ;

LINE_COMMENT : ('//' | '#') ~[\r\n]* -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
WS : [ \t\r\n]+ -> skip ;
