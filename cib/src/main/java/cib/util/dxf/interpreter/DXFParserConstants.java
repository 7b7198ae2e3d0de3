package cib.util.dxf.interpreter;

/** Token literal values and constants. */
public interface DXFParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int EOL = 3;
  /** RegularExpression Id. */
  int SEC_START = 4;
  /** RegularExpression Id. */
  int SEC_END = 5;
  /** RegularExpression Id. */
  int FILE_EOF = 6;
  /** RegularExpression Id. */
  int S_HEADER = 7;
  /** RegularExpression Id. */
  int S_CLASSES = 8;
  /** RegularExpression Id. */
  int S_TABLES = 9;
  /** RegularExpression Id. */
  int S_BLOCKS = 10;
  /** RegularExpression Id. */
  int S_ENTITIES = 11;
  /** RegularExpression Id. */
  int S_OBJECTS = 12;
  /** RegularExpression Id. */
  int S_THUMBS = 13;
  /** RegularExpression Id. */
  int BLK_START = 14;
  /** RegularExpression Id. */
  int BLK_END = 15;
  /** RegularExpression Id. */
  int TABLE_START = 16;
  /** RegularExpression Id. */
  int TABLE_END = 17;
  /** RegularExpression Id. */
  int GROUP_CODE = 18;
  /** RegularExpression Id. */
  int TEXT = 19;
  /** RegularExpression Id. */
  int TOKEN_0 = 20;
  /** RegularExpression Id. */
  int TOKEN_9 = 21;
  /** RegularExpression Id. */
  int TOKEN_X = 22;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<token of kind 1>",
    "<token of kind 2>",
    "<EOL>",
    "<SEC_START>",
    "<SEC_END>",
    "<FILE_EOF>",
    "<S_HEADER>",
    "<S_CLASSES>",
    "<S_TABLES>",
    "<S_BLOCKS>",
    "<S_ENTITIES>",
    "<S_OBJECTS>",
    "<S_THUMBS>",
    "<BLK_START>",
    "<BLK_END>",
    "<TABLE_START>",
    "<TABLE_END>",
    "<GROUP_CODE>",
    "<TEXT>",
    "<TOKEN_0>",
    "<TOKEN_9>",
    "<TOKEN_X>",
  };

}
