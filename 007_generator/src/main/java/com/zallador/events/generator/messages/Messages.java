package com.zallador.events.generator.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The Class Messages.
 */
public final class Messages {

    /** The Constant BUNDLE_NAME. */
    private static final String BUNDLE_NAME = "OSGI-INF.l10n.DEGmessages";

    /** The Constant RESOURCE_BUNDLE. */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /** The Constant DEV_DEG. */
    public static final String DEV_DEG = "DEVDEG";

    /** The Constant MESSAGE_INDICATOR. */
    private static final String MESSAGE_INDICATOR = DEV_DEG + "M";

    /** The Constant DEV_DEG_E_0000. */
    public static final String DEV_DEG_E_0000 = DEV_DEG + "E0000";

    /** The Constant DEV_DEG_E_0001. */
    public static final String DEV_DEG_E_0001 = DEV_DEG + "E0001";

    /** The Constant DEV_DEG_E_0002. */
    public static final String DEV_DEG_E_0002 = DEV_DEG + "E0002";

    /** The Constant DEV_DEG_E_0003. */
    public static final String DEV_DEG_E_0003 = DEV_DEG + "E0003";

    /** The Constant DEV_DEG_E_0004. */
    public static final String DEV_DEG_E_0004 = DEV_DEG + "E0004";

    /** The Constant DEV_DEG_E_0005. */
    public static final String DEV_DEG_E_0005 = DEV_DEG + "E0005";

    /** The Constant DEV_DEG_E_0006. */
    public static final String DEV_DEG_E_0006 = DEV_DEG + "E0006";

    /** The Constant DEV_DEG_E_0007. */
    public static final String DEV_DEG_E_0007 = DEV_DEG + "E0007";

    /** The Constant DEV_DEG_E_0008. */
    public static final String DEV_DEG_E_0008 = DEV_DEG + "E0008";

    /** The Constant DEV_DEG_E_0009. */
    public static final String DEV_DEG_E_0009 = DEV_DEG + "E0009";

    /** The Constant DEV_DEG_E_0010. */
    public static final String DEV_DEG_E_0010 = DEV_DEG + "E0010";

    /** The Constant DEV_DEG_I_0012. */
    public static final String DEV_DEG_I_0012 = DEV_DEG + "I0012";

    /** The Constant DEV_DEG_E_0013. */
    public static final String DEV_DEG_E_0013 = DEV_DEG + "E0013";

    /** The Constant DEV_DEG_E_0014. */
    public static final String DEV_DEG_E_0014 = DEV_DEG + "E0014";

    /** The Constant DEV_DEG_E_0015. */
    public static final String DEV_DEG_E_0015 = DEV_DEG + "E0015";

    /** The Constant DEV_DEG_E_0017. */
    public static final String DEV_DEG_E_0017 = DEV_DEG + "E0017";

    /** The Constant DEV_DEG_E_0018. */
    public static final String DEV_DEG_E_0018 = DEV_DEG + "E0018";

    /** The Constant DEV_DEG_E_0019. */
    public static final String DEV_DEG_E_0019 = DEV_DEG + "E0019";

    /** The Constant DEV_DEG_E_0020. */
    public static final String DEV_DEG_E_0020 = DEV_DEG + "E0020";

    /** The Constant DEV_DEG_E_0021. */
    public static final String DEV_DEG_E_0021 = DEV_DEG + "E0021";

    /** The Constant DEV_DEG_E_0022. */
    public static final String DEV_DEG_E_0022 = DEV_DEG + "E0022";

    /** The Constant DEV_DEG_E_0023. */
    public static final String DEV_DEG_E_0023 = DEV_DEG + "E0023";

    /** The Constant DEV_DEG_E_0024. */
    public static final String DEV_DEG_E_0024 = DEV_DEG + "E0024";

    /** The Constant DEV_DEG_E_0025. */
    public static final String DEV_DEG_E_0025 = DEV_DEG + "E0025";

    /** The Constant DEV_DEG_E_0026. */
    public static final String DEV_DEG_E_0026 = DEV_DEG + "E0026";

    /** The Constant DEV_DEG_E_0028. */
    public static final String DEV_DEG_E_0028 = DEV_DEG + "E0028";

    /** The Constant DEV_DEG_E_0029. */
    public static final String DEV_DEG_E_0029 = DEV_DEG + "E0029";

    /** The Constant DEV_DEG_E_0030. */
    public static final String DEV_DEG_E_0030 = DEV_DEG + "E0030";

    /** The Constant DEV_DEG_E_0031. */
    public static final String DEV_DEG_E_0031 = DEV_DEG + "E0031";

    /** The Constant DEV_DEG_E_0032. */
    public static final String DEV_DEG_E_0032 = DEV_DEG + "E0032";

    /** The Constant DEV_DEG_E_0034. */
    public static final String DEV_DEG_E_0034 = DEV_DEG + "E0034";

    /** The Constant DEV_DEG_E_0035. */
    public static final String DEV_DEG_E_0035 = DEV_DEG + "E0035";

    /** The Constant DEV_DEG_E_0036. */
    public static final String DEV_DEG_E_0036 = DEV_DEG + "E0036";

    /** The Constant DEV_DEG_E_0037. */
    public static final String DEV_DEG_E_0037 = DEV_DEG + "E0037";

    /** The Constant DEV_DEG_E_0038. */
    public static final String DEV_DEG_E_0038 = DEV_DEG + "E0038";

    /** The Constant DEV_DEG_E_0039. */
    public static final String DEV_DEG_E_0039 = DEV_DEG + "E0039";

    /** The Constant DEV_DEG_E_0041. */
    public static final String DEV_DEG_E_0041 = DEV_DEG + "E0041";

    /** The Constant DEV_DEG_E_0042. */
    public static final String DEV_DEG_E_0042 = DEV_DEG + "E0042";

    /** The Constant DEV_DEG_E_0043. */
    public static final String DEV_DEG_E_0043 = DEV_DEG + "E0043";

    /** The Constant DEV_DEG_E_0046. */
    public static final String DEV_DEG_E_0046 = DEV_DEG + "E0046";

    /** The Constant DEV_DEG_E_0048. */
    public static final String DEV_DEG_E_0048 = DEV_DEG + "E0048";

    /** The Constant DEV_DEG_E_0049. */
    public static final String DEV_DEG_E_0049 = DEV_DEG + "E0049";

    /** The Constant DEV_DEG_E_0050. */
    public static final String DEV_DEG_E_0050 = DEV_DEG + "E0050";

    /** The Constant DEV_DEG_E_0051. */
    public static final String DEV_DEG_E_0051 = DEV_DEG + "E0051";

    /** The Constant DEV_DEG_W_0052. */
    public static final String DEV_DEG_W_0052 = DEV_DEG + "W0052";

    /** The Constant DEV_DEG_W_0053. */
    public static final String DEV_DEG_W_0053 = DEV_DEG + "W0053";

    /** The Constant DEV_DEG_E_0054. */
    public static final String DEV_DEG_E_0054 = DEV_DEG + "E0054";

    /** The Constant DEV_DEG_W_0055. */
    public static final String DEV_DEG_W_0055 = DEV_DEG + "W0055";

    /** The Constant DEV_DEG_E_0056. */
    public static final String DEV_DEG_E_0056 = DEV_DEG + "E0056";

    /** The Constant DEV_DEG_W_0057. */
    public static final String DEV_DEG_W_0057 = DEV_DEG + "W0057";

    /** The Constant DEV_DEG_E_0058. */
    public static final String DEV_DEG_E_0058 = DEV_DEG + "E0058";

    /** The Constant DEV_DEG_W_0059. */
    public static final String DEV_DEG_W_0059 = DEV_DEG + "W0059";

    /** The Constant DEV_DEG_E_0060. */
    public static final String DEV_DEG_E_0060 = DEV_DEG + "E0060";

    /** The Constant DEV_DEG_E_0061. */
    public static final String DEV_DEG_E_0061 = DEV_DEG + "E0061";

    /** The Constant DEV_DEG_E_0065. */
    public static final String DEV_DEG_E_0065 = DEV_DEG + "E0065";

    /** The Constant DEV_DEG_E_0067. */
    public static final String DEV_DEG_E_0067 = DEV_DEG + "E0067";

    /** The Constant DEV_DEG_E_0068. */
    public static final String DEV_DEG_E_0068 = DEV_DEG + "E0068";

    /** The Constant DEV_DEG_E_0069. */
    public static final String DEV_DEG_E_0069 = DEV_DEG + "E0069";

    /** The Constant DEV_DEG_E_0070. */
    public static final String DEV_DEG_E_0070 = DEV_DEG + "E0070";

    /** The Constant DEV_DEG_E_0071. */
    public static final String DEV_DEG_E_0071 = DEV_DEG + "E0071";

    /** The Constant DEV_DEG_E_0072. */
    public static final String DEV_DEG_E_0072 = DEV_DEG + "E0072";

    /** The Constant DEV_DEG_E_0073. */
    public static final String DEV_DEG_E_0073 = DEV_DEG + "E0073";

    /** The Constant DEV_DEG_E_0074. */
    public static final String DEV_DEG_E_0074 = DEV_DEG + "E0074";

    /** The Constant DEV_DEG_E_0075. */
    public static final String DEV_DEG_E_0075 = DEV_DEG + "E0075";

    /** The Constant DEV_DEG_E_0076. */
    public static final String DEV_DEG_E_0076 = DEV_DEG + "E0076";

    /** The Constant DEV_DEG_E_0077. */
    public static final String DEV_DEG_E_0077 = DEV_DEG + "E0077";

    /** The Constant DEV_DEG_E_0078. */
    public static final String DEV_DEG_E_0078 = DEV_DEG + "E0078";

    /** The Constant DEV_DEG_E_0079. */
    public static final String DEV_DEG_E_0079 = DEV_DEG + "E0079";

    /** The Constant DEV_DEG_E_0080. */
    public static final String DEV_DEG_E_0080 = DEV_DEG + "E0080";

    /** The Constant DEV_DEG_E_0081. */
    public static final String DEV_DEG_E_0081 = DEV_DEG + "E0081";

    /** The Constant DEV_DEG_E_0082. */
    public static final String DEV_DEG_E_0082 = DEV_DEG + "E0082";

    /** The Constant DEV_DEG_E_0083. */
    public static final String DEV_DEG_E_0083 = DEV_DEG + "E0083";

    /** The Constant DEV_DEG_W_0085. */
    public static final String DEV_DEG_W_0085 = DEV_DEG + "W0085";

    /** The Constant DEV_DEG_E_0086. */
    public static final String DEV_DEG_E_0086 = DEV_DEG + "E0086";

    /** The Constant DEV_DEG_E_0088. */
    public static final String DEV_DEG_E_0088 = DEV_DEG + "E0088";

    /** The Constant DEV_DEG_E_0089. */
    public static final String DEV_DEG_E_0089 = DEV_DEG + "E0089";

    /** The Constant DEV_DEG_E_0090. */
    public static final String DEV_DEG_E_0090 = DEV_DEG + "E0090";

    /** The Constant DEV_DEG_E_0091. */
    public static final String DEV_DEG_E_0091 = DEV_DEG + "E0091";

    /** The Constant DEV_DEG_E_0092. */
    public static final String DEV_DEG_E_0092 = DEV_DEG + "E0092";

    /** The Constant DEV_DEG_E_0093. */
    public static final String DEV_DEG_E_0093 = DEV_DEG + "E0093";

    /** The Constant DEV_DEG_E_0094. */
    public static final String DEV_DEG_E_0094 = DEV_DEG + "E0094";

    /** The Constant DEV_DEG_E_0095. */
    public static final String DEV_DEG_E_0095 = DEV_DEG + "E0095";

    /** The Constant DEV_DEG_E_0096. */
    public static final String DEV_DEG_E_0096 = DEV_DEG + "E0096";

    /** The Constant DEV_DEG_M_1009. */
    public static final String DEV_DEG_M_1009 = MESSAGE_INDICATOR + "1009";

    /** The Constant DEV_DEG_M_1010. */
    public static final String DEV_DEG_M_1010 = MESSAGE_INDICATOR + "1010";

    /** The Constant DEV_DEG_M_1011. */
    public static final String DEV_DEG_M_1011 = MESSAGE_INDICATOR + "1011";

    /** The Constant DEV_DEG_M_1012. */
    public static final String DEV_DEG_M_1012 = MESSAGE_INDICATOR + "1012";

    /** The Constant DEV_DEG_M_1013. */
    public static final String DEV_DEG_M_1013 = MESSAGE_INDICATOR + "1013";

    /** The Constant DEV_DEG_M_1015. */
    public static final String DEV_DEG_M_1015 = MESSAGE_INDICATOR + "1015";

    /** The Constant DEV_DEG_M_1018. */
    public static final String DEV_DEG_M_1018 = MESSAGE_INDICATOR + "1018";

    /** The Constant DEV_DEG_M_1019. */
    public static final String DEV_DEG_M_1019 = MESSAGE_INDICATOR + "1019";

    /** The Constant DEV_DEG_M_1022. */
    public static final String DEV_DEG_M_1022 = MESSAGE_INDICATOR + "1022";

    /** The Constant DEV_DEG_M_1024. */
    public static final String DEV_DEG_M_1024 = MESSAGE_INDICATOR + "1024";

    /** The Constant DEV_DEG_M_1025. */
    public static final String DEV_DEG_M_1025 = MESSAGE_INDICATOR + "1025";

    /** The Constant DEV_DEG_M_1026. */
    public static final String DEV_DEG_M_1026 = MESSAGE_INDICATOR + "1026";

    /** The Constant DEV_DEG_M_1030. */
    public static final String DEV_DEG_M_1030 = MESSAGE_INDICATOR + "1030";

    /** The Constant DEV_DEG_M_1031. */
    public static final String DEV_DEG_M_1031 = MESSAGE_INDICATOR + "1031";

    /** The Constant DEV_DEG_M_1032. */
    public static final String DEV_DEG_M_1032 = MESSAGE_INDICATOR + "1032";

    /** The Constant DEV_DEG_M_1033. */
    public static final String DEV_DEG_M_1033 = MESSAGE_INDICATOR + "1033";

    /** The Constant DEV_DEG_M_1034. */
    public static final String DEV_DEG_M_1034 = MESSAGE_INDICATOR + "1034";

    /** The Constant DEV_DEG_M_1035. */
    public static final String DEV_DEG_M_1035 = MESSAGE_INDICATOR + "1035";

    /** The Constant DEV_DEG_M_1036. */
    public static final String DEV_DEG_M_1036 = MESSAGE_INDICATOR + "1036";

    /** The Constant DEV_DEG_M_1038. */
    public static final String DEV_DEG_M_1038 = MESSAGE_INDICATOR + "1038";

    /** The Constant DEV_DEG_M_1039. */
    public static final String DEV_DEG_M_1039 = MESSAGE_INDICATOR + "1039";

    /** The Constant DEV_DEG_M_1040. */
    public static final String DEV_DEG_M_1040 = MESSAGE_INDICATOR + "1040";

    /** The Constant DEV_DEG_M_1041. */
    public static final String DEV_DEG_M_1041 = MESSAGE_INDICATOR + "1041";

    /** The Constant DEV_DEG_M_1042. */
    public static final String DEV_DEG_M_1042 = MESSAGE_INDICATOR + "1042";

    /** The Constant DEV_DEG_M_1043. */
    public static final String DEV_DEG_M_1043 = MESSAGE_INDICATOR + "1043";

    /** The Constant DEV_DEG_M_1044. */
    public static final String DEV_DEG_M_1044 = MESSAGE_INDICATOR + "1044";

    /** The Constant DEV_DEG_M_1045. */
    public static final String DEV_DEG_M_1045 = MESSAGE_INDICATOR + "1045";

    /** The Constant DEV_DEG_M_1046. */
    public static final String DEV_DEG_M_1046 = MESSAGE_INDICATOR + "1046";

    /** The Constant DEV_DEG_M_1047. */
    public static final String DEV_DEG_M_1047 = MESSAGE_INDICATOR + "1047";

    /** The Constant DEV_DEG_M_1048. */
    public static final String DEV_DEG_M_1048 = MESSAGE_INDICATOR + "1048";

    /** The Constant DEV_DEG_M_1049. */
    public static final String DEV_DEG_M_1049 = MESSAGE_INDICATOR + "1049";

    /** The Constant DEV_DEG_M_1050. */
    public static final String DEV_DEG_M_1050 = MESSAGE_INDICATOR + "1050";

    /** The Constant DEV_DEG_M_1051. */
    public static final String DEV_DEG_M_1051 = MESSAGE_INDICATOR + "1051";

    /** The Constant DEV_DEG_M_1052. */
    public static final String DEV_DEG_M_1052 = MESSAGE_INDICATOR + "1052";

    /** The Constant DEV_DEG_M_1053. */
    public static final String DEV_DEG_M_1053 = MESSAGE_INDICATOR + "1053";

    /** The Constant DEV_DEG_M_1054. */
    public static final String DEV_DEG_M_1054 = MESSAGE_INDICATOR + "1054";

    /** The Constant DEV_DEG_M_1055. */
    public static final String DEV_DEG_M_1055 = MESSAGE_INDICATOR + "1055";

    /** The Constant DEV_DEG_M_1056. */
    public static final String DEV_DEG_M_1056 = MESSAGE_INDICATOR + "1056";

    /** The Constant DEV_DEG_M_1057. */
    public static final String DEV_DEG_M_1057 = MESSAGE_INDICATOR + "1057";

    /** The Constant DEV_DEG_M_1058. */
    public static final String DEV_DEG_M_1058 = MESSAGE_INDICATOR + "1058";

    /** The Constant DEV_DEG_M_1059. */
    public static final String DEV_DEG_M_1059 = MESSAGE_INDICATOR + "1059";

    /** The Constant DEV_DEG_M_1060. */
    public static final String DEV_DEG_M_1060 = MESSAGE_INDICATOR + "1060";

    /** The Constant DEV_DEG_M_1061. */
    public static final String DEV_DEG_M_1061 = MESSAGE_INDICATOR + "1061";

    /** The Constant DEV_DEG_M_1062. */
    public static final String DEV_DEG_M_1062 = MESSAGE_INDICATOR + "1062";

    /** The Constant DEV_DEG_M_1063. */
    public static final String DEV_DEG_M_1063 = MESSAGE_INDICATOR + "1063";

    /** The Constant DEV_DEG_M_1065. */
    public static final String DEV_DEG_M_1065 = MESSAGE_INDICATOR + "1065";

    /** The Constant DEV_DEG_M_1066. */
    public static final String DEV_DEG_M_1066 = MESSAGE_INDICATOR + "1066";

    /** The Constant DEV_DEG_M_1067. */
    public static final String DEV_DEG_M_1067 = MESSAGE_INDICATOR + "1067";

    /** The Constant DEV_DEG_M_1068. */
    public static final String DEV_DEG_M_1068 = MESSAGE_INDICATOR + "1068";

    /** The Constant DEV_DEG_M_1069. */
    public static final String DEV_DEG_M_1069 = MESSAGE_INDICATOR + "1069";

    /** The Constant DEV_DEG_M_1070. */
    public static final String DEV_DEG_M_1070 = MESSAGE_INDICATOR + "1070";

    /** The Constant DEV_DEG_M_1071. */
    public static final String DEV_DEG_M_1071 = MESSAGE_INDICATOR + "1071";

    /** The Constant DEV_DEG_M_1072. */
    public static final String DEV_DEG_M_1072 = MESSAGE_INDICATOR + "1072";

    /** The Constant DEV_DEG_M_1073. */
    public static final String DEV_DEG_M_1073 = MESSAGE_INDICATOR + "1073";

    /** The Constant DEV_DEG_M_1074. */
    public static final String DEV_DEG_M_1074 = MESSAGE_INDICATOR + "1074";

    /** The Constant DEV_DEG_M_1075. */
    public static final String DEV_DEG_M_1075 = MESSAGE_INDICATOR + "1075";

    /** The Constant DEV_DEG_M_1076. */
    public static final String DEV_DEG_M_1076 = MESSAGE_INDICATOR + "1076";

    /** The Constant DEV_DEG_M_1077. */
    public static final String DEV_DEG_M_1077 = MESSAGE_INDICATOR + "1077";

    /** The Constant DEV_DEG_M_1078. */
    public static final String DEV_DEG_M_1078 = MESSAGE_INDICATOR + "1078";

    /** The Constant DEV_DEG_M_1079. */
    public static final String DEV_DEG_M_1079 = MESSAGE_INDICATOR + "1079";

    /** The Constant DEV_DEG_M_1080. */
    public static final String DEV_DEG_M_1080 = MESSAGE_INDICATOR + "1080";

    /** The Constant DEV_DEG_M_1081. */
    public static final String DEV_DEG_M_1081 = MESSAGE_INDICATOR + "1081";

    /** The Constant DEV_DEG_M_1082. */
    public static final String DEV_DEG_M_1082 = MESSAGE_INDICATOR + "1082";

    /** The Constant DEV_DEG_M_1083. */
    public static final String DEV_DEG_M_1083 = MESSAGE_INDICATOR + "1083";

    /** The Constant DEV_DEG_M_1084. */
    public static final String DEV_DEG_M_1084 = MESSAGE_INDICATOR + "1084";

    /** The Constant DEV_DEG_M_1085. */
    public static final String DEV_DEG_M_1085 = MESSAGE_INDICATOR + "1085";

    /** The Constant DEV_DEG_M_1086. */
    public static final String DEV_DEG_M_1086 = MESSAGE_INDICATOR + "1086";

    /** The Constant DEV_DEG_M_1087. */
    public static final String DEV_DEG_M_1087 = MESSAGE_INDICATOR + "1087";

    /** The Constant DEV_DEG_M_1089. */
    public static final String DEV_DEG_M_1089 = MESSAGE_INDICATOR + "1089";

    /** The Constant DEV_DEG_M_1090. */
    public static final String DEV_DEG_M_1090 = MESSAGE_INDICATOR + "1090";

    /** The Constant DEV_DEG_M_1091. */
    public static final String DEV_DEG_M_1091 = MESSAGE_INDICATOR + "1091";

    /** The Constant DEV_DEG_M_1092. */
    public static final String DEV_DEG_M_1092 = MESSAGE_INDICATOR + "1092";

    /** The Constant DEV_DEG_M_1093. */
    public static final String DEV_DEG_M_1093 = MESSAGE_INDICATOR + "1093";

    /** The Constant DEV_DEG_M_1094. */
    public static final String DEV_DEG_M_1094 = MESSAGE_INDICATOR + "1094";

    /** The Constant DEV_DEG_M_1095. */
    public static final String DEV_DEG_M_1095 = MESSAGE_INDICATOR + "1095";

    /** The Constant DEV_DEG_M_1096. */
    public static final String DEV_DEG_M_1096 = MESSAGE_INDICATOR + "1096";

    /** The Constant DEV_DEG_M_1097. */
    public static final String DEV_DEG_M_1097 = MESSAGE_INDICATOR + "1097";

    /** The Constant DEV_DEG_M_1098. */
    public static final String DEV_DEG_M_1098 = MESSAGE_INDICATOR + "1098";

    /** The Constant DEV_DEG_M_1099. */
    public static final String DEV_DEG_M_1099 = MESSAGE_INDICATOR + "1099";

    /** The Constant DEV_DEG_M_1100. */
    public static final String DEV_DEG_M_1100 = MESSAGE_INDICATOR + "1100";

    /** The Constant DEV_DEG_M_1101. */
    public static final String DEV_DEG_M_1101 = MESSAGE_INDICATOR + "1101";

    /** The Constant DEV_DEG_M_1102. */
    public static final String DEV_DEG_M_1102 = MESSAGE_INDICATOR + "1102";

    /** The Constant DEV_DEG_M_1103. */
    public static final String DEV_DEG_M_1103 = MESSAGE_INDICATOR + "1103";

    /** The Constant DEV_DEG_M_1104. */
    public static final String DEV_DEG_M_1104 = MESSAGE_INDICATOR + "1104";

    /** The Constant DEV_DEG_M_1105. */
    public static final String DEV_DEG_M_1105 = MESSAGE_INDICATOR + "1105";

    /** The Constant DEV_DEG_M_1106. */
    public static final String DEV_DEG_M_1106 = MESSAGE_INDICATOR + "1106";

    /** The Constant DEV_DEG_M_1107. */
    public static final String DEV_DEG_M_1107 = MESSAGE_INDICATOR + "1107";

    /** The Constant DEV_DEG_M_1108. */
    public static final String DEV_DEG_M_1108 = MESSAGE_INDICATOR + "1108";

    /** The Constant DEV_DEG_M_1109. */
    public static final String DEV_DEG_M_1109 = MESSAGE_INDICATOR + "1109";

    /** The Constant DEV_DEG_M_1110. */
    public static final String DEV_DEG_M_1110 = MESSAGE_INDICATOR + "1110";

    /** The Constant DEV_DEG_M_1111. */
    public static final String DEV_DEG_M_1111 = MESSAGE_INDICATOR + "1111";

    /** The Constant DEV_DEG_M_1112. */
    public static final String DEV_DEG_M_1112 = MESSAGE_INDICATOR + "1112";

    /** The Constant DEV_DEG_M_1113. */
    public static final String DEV_DEG_M_1113 = MESSAGE_INDICATOR + "1113";

    /** The Constant DEV_DEG_M_1114. */
    public static final String DEV_DEG_M_1114 = MESSAGE_INDICATOR + "1114";

    /** The Constant DEV_DEG_M_1115. */
    public static final String DEV_DEG_M_1115 = MESSAGE_INDICATOR + "1115";

    /** The Constant DEV_DEG_M_1116. */
    public static final String DEV_DEG_M_1116 = MESSAGE_INDICATOR + "1116";

    /** The Constant DEV_DEG_M_1117. */
    public static final String DEV_DEG_M_1117 = MESSAGE_INDICATOR + "1117";

    /** The Constant DEV_DEG_M_1118. */
    public static final String DEV_DEG_M_1118 = MESSAGE_INDICATOR + "1118";

    /** The Constant DEV_DEG_M_1120. */
    public static final String DEV_DEG_M_1120 = MESSAGE_INDICATOR + "1120";

    /** The Constant DEV_DEG_M_1121. */
    public static final String DEV_DEG_M_1121 = MESSAGE_INDICATOR + "1121";

    /** The Constant DEV_DEG_M_1122. */
    public static final String DEV_DEG_M_1122 = MESSAGE_INDICATOR + "1122";

    /** The Constant DEV_DEG_M_1123. */
    public static final String DEV_DEG_M_1123 = MESSAGE_INDICATOR + "1123";

    /** The Constant DEV_DEG_M_1124. */
    public static final String DEV_DEG_M_1124 = MESSAGE_INDICATOR + "1124";

    /** The Constant DEV_DEG_M_1125. */
    public static final String DEV_DEG_M_1125 = MESSAGE_INDICATOR + "1125";

    /** The Constant DEV_DEG_M_1126. */
    public static final String DEV_DEG_M_1126 = MESSAGE_INDICATOR + "1126";

    /** The Constant DEV_DEG_M_1127. */
    public static final String DEV_DEG_M_1127 = MESSAGE_INDICATOR + "1127";

    /** The Constant DEV_DEG_M_1128. */
    public static final String DEV_DEG_M_1128 = MESSAGE_INDICATOR + "1128";

    /** The Constant DEV_DEG_M_1129. */
    public static final String DEV_DEG_M_1129 = MESSAGE_INDICATOR + "1129";

    /** The Constant DEV_DEG_M_1130. */
    public static final String DEV_DEG_M_1130 = MESSAGE_INDICATOR + "1130";

    /** The Constant DEV_DEG_M_1131. */
    public static final String DEV_DEG_M_1131 = MESSAGE_INDICATOR + "1131";

    /** The Constant DEV_DEG_M_1132. */
    public static final String DEV_DEG_M_1132 = MESSAGE_INDICATOR + "1132";

    /** The Constant DEV_DEG_M_1133. */
    public static final String DEV_DEG_M_1133 = MESSAGE_INDICATOR + "1133";

    /** The Constant DEV_DEG_M_1134. */
    public static final String DEV_DEG_M_1134 = MESSAGE_INDICATOR + "1134";

    /** The Constant DEV_DEG_M_1135. */
    public static final String DEV_DEG_M_1135 = MESSAGE_INDICATOR + "1135";

    /** The Constant DEV_DEG_M_1136. */
    public static final String DEV_DEG_M_1136 = MESSAGE_INDICATOR + "1136";

    /** The Constant DEV_DEG_M_1137. */
    public static final String DEV_DEG_M_1137 = MESSAGE_INDICATOR + "1137";

    /** The Constant DEV_DEG_M_1138. */
    public static final String DEV_DEG_M_1138 = MESSAGE_INDICATOR + "1138";

    /** The Constant DEV_DEG_M_1139. */
    public static final String DEV_DEG_M_1139 = MESSAGE_INDICATOR + "1139";

    /** The Constant DEV_DEG_M_1140. */
    public static final String DEV_DEG_M_1140 = MESSAGE_INDICATOR + "1140";

    /** The Constant DEV_DEG_M_1141. */
    public static final String DEV_DEG_M_1141 = MESSAGE_INDICATOR + "1141";

    /** The Constant DEV_DEG_M_1142. */
    public static final String DEV_DEG_M_1142 = MESSAGE_INDICATOR + "1142";

    /** The Constant DEV_DEG_M_1143. */
    public static final String DEV_DEG_M_1143 = MESSAGE_INDICATOR + "1143";

    /** The Constant DEV_DEG_M_1144. */
    public static final String DEV_DEG_M_1144 = MESSAGE_INDICATOR + "1144";

    /** The Constant DEV_DEG_M_1145. */
    public static final String DEV_DEG_M_1145 = MESSAGE_INDICATOR + "1145";

    /** The Constant DEV_DEG_M_1146. */
    public static final String DEV_DEG_M_1146 = MESSAGE_INDICATOR + "1146";

    /** The Constant DEV_DEG_M_1147. */
    public static final String DEV_DEG_M_1147 = MESSAGE_INDICATOR + "1147";

    /** The Constant DEV_DEG_M_1148. */
    public static final String DEV_DEG_M_1148 = MESSAGE_INDICATOR + "1148";

    /** The Constant DEV_DEG_M_1149. */
    public static final String DEV_DEG_M_1149 = MESSAGE_INDICATOR + "1149";

    /** The Constant DEV_DEG_M_1151. */
    public static final String DEV_DEG_M_1151 = MESSAGE_INDICATOR + "1151";

    /** The Constant DEV_DEG_M_1152. */
    public static final String DEV_DEG_M_1152 = MESSAGE_INDICATOR + "1152";

    /** The Constant DEV_DEG_M_1153. */
    public static final String DEV_DEG_M_1153 = MESSAGE_INDICATOR + "1153";

    /** The Constant DEV_DEG_M_1154. */
    public static final String DEV_DEG_M_1154 = MESSAGE_INDICATOR + "1154";

    /** The Constant DEV_DEG_M_1155. */
    public static final String DEV_DEG_M_1155 = MESSAGE_INDICATOR + "1155";

    /** The Constant DEV_DEG_M_1156. */
    public static final String DEV_DEG_M_1156 = MESSAGE_INDICATOR + "1156";

    /** The Constant DEV_DEG_M_1157. */
    public static final String DEV_DEG_M_1157 = MESSAGE_INDICATOR + "1157";

    /** The Constant DEV_DEG_M_1158. */
    public static final String DEV_DEG_M_1158 = MESSAGE_INDICATOR + "1158";

    /** The Constant DEV_DEG_M_1159. */
    public static final String DEV_DEG_M_1159 = MESSAGE_INDICATOR + "1159";

    /** The Constant DEV_DEG_M_1160. */
    public static final String DEV_DEG_M_1160 = MESSAGE_INDICATOR + "1160";

    /** The Constant DEV_DEG_M_1161. */
    public static final String DEV_DEG_M_1161 = MESSAGE_INDICATOR + "1161";

    /** The Constant DEV_DEG_M_1162. */
    public static final String DEV_DEG_M_1162 = MESSAGE_INDICATOR + "1162";

    /** The Constant DEV_DEG_M_1164. */
    public static final String DEV_DEG_M_1164 = MESSAGE_INDICATOR + "1164";

    /** The Constant DEV_DEG_M_1167. */
    public static final String DEV_DEG_M_1167 = MESSAGE_INDICATOR + "1167";

    /** The Constant DEV_DEG_M_1168. */
    public static final String DEV_DEG_M_1168 = MESSAGE_INDICATOR + "1168";

    /** The Constant DEV_DEG_M_1169. */
    public static final String DEV_DEG_M_1169 = MESSAGE_INDICATOR + "1169";

    /** The Constant DEV_DEG_M_1170. */
    public static final String DEV_DEG_M_1170 = MESSAGE_INDICATOR + "1170";

    /** The Constant DEV_DEG_M_1171. */
    public static final String DEV_DEG_M_1171 = MESSAGE_INDICATOR + "1171";

    /** The Constant DEV_DEG_M_1172. */
    public static final String DEV_DEG_M_1172 = MESSAGE_INDICATOR + "1172";

    /** The Constant DEV_DEG_M_1173. */
    public static final String DEV_DEG_M_1173 = MESSAGE_INDICATOR + "1173";

    /** The Constant DEV_DEG_M_1174. */
    public static final String DEV_DEG_M_1174 = MESSAGE_INDICATOR + "1174";

    /** The Constant DEV_DEG_M_1176. */
    public static final String DEV_DEG_M_1176 = MESSAGE_INDICATOR + "1176";

    /** The Constant DEV_DEG_M_1177. */
    public static final String DEV_DEG_M_1177 = MESSAGE_INDICATOR + "1177";

    /** The Constant DEV_DEG_M_1178. */
    public static final String DEV_DEG_M_1178 = MESSAGE_INDICATOR + "1178";

    /** The Constant DEV_DEG_M_1179. */
    public static final String DEV_DEG_M_1179 = MESSAGE_INDICATOR + "1179";

    /** The Constant DEV_DEG_M_1180. */
    public static final String DEV_DEG_M_1180 = MESSAGE_INDICATOR + "1180";

    /** The Constant DEV_DEG_M_1181. */
    public static final String DEV_DEG_M_1181 = MESSAGE_INDICATOR + "1181";

    /** The Constant DEV_DEG_M_1182. */
    public static final String DEV_DEG_M_1182 = MESSAGE_INDICATOR + "1182";

    /** The Constant DEV_DEG_M_1185. */
    public static final String DEV_DEG_M_1185 = MESSAGE_INDICATOR + "1185";

    /** The Constant DEV_DEG_M_1186. */
    public static final String DEV_DEG_M_1186 = MESSAGE_INDICATOR + "1186";

    /** The Constant DEV_DEG_M_1187. */
    public static final String DEV_DEG_M_1187 = MESSAGE_INDICATOR + "1187";

    /** The Constant DEV_DEG_M_1188. */
    public static final String DEV_DEG_M_1188 = MESSAGE_INDICATOR + "1188";

    /** The Constant DEV_DEG_M_1189. */
    public static final String DEV_DEG_M_1189 = MESSAGE_INDICATOR + "1189";

    /** The Constant DEV_DEG_M_1191. */
    public static final String DEV_DEG_M_1191 = MESSAGE_INDICATOR + "1191";

    /** The Constant DEV_DEG_M_1192. */
    public static final String DEV_DEG_M_1192 = MESSAGE_INDICATOR + "1192";

    /** The Constant DEV_DEG_M_1193. */
    public static final String DEV_DEG_M_1193 = MESSAGE_INDICATOR + "1193";

    /** The Constant DEV_DEG_M_1194. */
    public static final String DEV_DEG_M_1194 = MESSAGE_INDICATOR + "1194";

    /** The Constant DEV_DEG_M_1195. */
    public static final String DEV_DEG_M_1195 = MESSAGE_INDICATOR + "1195";

    /** The Constant DEV_DEG_M_1196. */
    public static final String DEV_DEG_M_1196 = MESSAGE_INDICATOR + "1196";

    /** The Constant DEV_DEG_M_1197. */
    public static final String DEV_DEG_M_1197 = MESSAGE_INDICATOR + "1197";

    /**
     * Instantiates a new messages.
     */
    private Messages() {
        // do nothing
    };

    /**
     * Gets the string.
     * 
     * @param key
     *            the key
     * 
     * @return the string
     */
    public static String getString(final String key) {

        // Only the lookup is guarded. This keeps one absent entry in the properties file from
        // breaking the caller that wanted the message.
        try {
            // The bundle is loaded once, when the class is initialised. It is looked up with the
            // default locale, and each call only reads from it. Only a missing key is handled
            // below. A null key makes ResourceBundle.getString throw NullPointerException. A value
            // that is not a String makes it throw ClassCastException. Neither of these is caught,
            // so both reach the caller.
            return RESOURCE_BUNDLE.getString(key);
        } catch (final MissingResourceException e) {
            // A missing key does not fail. It yields the key between exclamation marks, so
            // "DEVDEGE0001" with no bundle entry becomes "!DEVDEGE0001!". Callers always get a
            // string back, and the gap is visible in the output. The expression is a string
            // concatenation only because key is a String. If both operands were char or numeric,
            // '!' would take part in numeric addition instead. Through getMessage, a missing non-M
            // key shows as "[DEVDEGE0001] !DEVDEGE0001!". That fallback text contains no braces or
            // apostrophes, so formatting leaves it unchanged.
            return '!' + key + '!';
        }
    }

    /**
     * Gets the message.
     * 
     * @param key
     *            the key
     * @param parms
     *            the parms
     * 
     * @return the message
     */
    public static String getMessage(final String key, final Object... parms) {

        // The key goes through getString first, so a null key fails there, before the prefix test
        // below could run. A missing key still produces a text, in the "!key!" form, and
        // formatting continues with it.
        final String text = getString(key);

        // The bundle text is parsed as a MessageFormat pattern, so its syntax rules apply. A
        // single apostrophe starts a quoted section and is dropped from the output. A literal
        // apostrophe in the properties file must therefore be written as two apostrophes. Braces
        // that are not placeholders must be quoted. A malformed pattern, such as an unclosed
        // brace, makes this constructor throw IllegalArgumentException, which is not caught here
        // and reaches the caller. A new formatter is built on every call, so no formatter instance
        // is shared between threads. Numbers and dates in the arguments are formatted for the
        // default locale.
        final MessageFormat vf = new MessageFormat(text);

        String keyVal = key.startsWith(MESSAGE_INDICATOR) ? "" : "[" + key + "] ";

        // The prefix is joined after formatting, so the key itself never passes through
        // MessageFormat, and its brackets and letters are not treated as pattern syntax. Arguments
        // match placeholders by index: parms[0] fills {0}, parms[1] fills {1}, and so on. Extra
        // arguments are ignored. A placeholder with no matching argument stays in the output as
        // written, so "{1}" appears literally when only one argument is given. When no arguments
        // are passed, the varargs array is empty, and a text without placeholders is returned as
        // is, apart from any apostrophe handling.
        return keyVal + vf.format(parms);
    }

}
