// Stand-in for Realm's annotation processor (Realm 0.8x): writes the missing model proxies.
package io.realm.processor;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;

/**
 * For every class that extends io.realm.RealmObject and has no io.realm.<Name>RealmProxy among
 * the compiled sources, writes that proxy: the subclass that reads and writes its row, with the
 * static table, JSON and copy members that the store and the sibling proxies call. Columns are id
 * first, then the other values, then links and lists, each group by name. Fields marked
 * io.realm.annotations.Ignore and static fields are not persisted.
 */
@SupportedAnnotationTypes("*")
public class RealmProxyProcessor extends AbstractProcessor {

    private boolean done;

    /** One persisted field. */
    private static final class Field {
        String name;
        String columnType;   // RealmFieldType constant
        String javaType;     // as written in the proxy: long, int, String, Date, Model, ...
        String target;       // linked model simple name (OBJECT, LIST)
        String getter;
        String setter;
        boolean nullable;
        boolean primaryKey;

        boolean isLink() {
            return columnType.equals("OBJECT") || columnType.equals("LIST");
        }

        boolean isList() {
            return columnType.equals("LIST");
        }

        String index() {
            return name + "Index";
        }

        String cap() {
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (done) {
            return false;
        }
        done = true;
        for (Element element : roundEnv.getRootElements()) {
            if (element.getKind() != ElementKind.CLASS || !isModel((TypeElement) element)) {
                continue;
            }
            TypeElement model = (TypeElement) element;
            String proxyName = model.getSimpleName() + "RealmProxy";
            if (processingEnv.getElementUtils().getTypeElement("io.realm." + proxyName) != null) {
                continue;
            }
            List<Field> fields = fields(model);
            if (fields == null) {
                continue;
            }
            try {
                Writer writer = processingEnv.getFiler().createSourceFile("io.realm." + proxyName, model).openWriter();
                writer.write(new Generator(model, fields).generate());
                writer.close();
            } catch (IOException e) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Cannot write " + proxyName + ": " + e, model);
            }
        }
        return false;
    }

    private boolean isModel(TypeElement type) {
        TypeMirror superclass = type.getSuperclass();
        return superclass instanceof DeclaredType
                && ((TypeElement) ((DeclaredType) superclass).asElement()).getQualifiedName().contentEquals("io.realm.RealmObject");
    }

    private static boolean hasAnnotation(Element element, String name) {
        for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
            if (((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName().contentEquals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The persisted fields in column order, or null after reporting an error.
     */
    private List<Field> fields(TypeElement model) {
        List<Field> values = new ArrayList<Field>();
        List<Field> links = new ArrayList<Field>();
        Field id = null;
        for (VariableElement variable : ElementFilter.fieldsIn(model.getEnclosedElements())) {
            if (variable.getModifiers().contains(Modifier.STATIC) || hasAnnotation(variable, "io.realm.annotations.Ignore")) {
                continue;
            }
            Field field = new Field();
            field.name = variable.getSimpleName().toString();
            // Only Ignore and PrimaryKey are read here. Realm's processor also reads Index, which
            // adds a search index to that column, and Required, which makes a String or Date
            // column non-nullable. Here every String and Date field is nullable, and only the
            // primary key gets a search index. Realm's processor also rejects a primary key that
            // is not a String or integer field, which is not checked here.
            field.primaryKey = hasAnnotation(variable, "io.realm.annotations.PrimaryKey");
            if (!type(field, variable.asType())) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Unsupported type of a Realm field: " + variable.asType(), variable);
                return null;
            }
            field.getter = accessor(model, field, true);
            field.setter = accessor(model, field, false);
            if (field.getter == null || field.setter == null) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "A Realm field needs a getter and a setter", variable);
                return null;
            }
            if (field.name.equals("id")) {
                id = field;
            } else if (field.isLink()) {
                links.add(field);
            } else {
                values.add(field);
            }
        }
        Comparator<Field> byName = new Comparator<Field>() {
            @Override
            public int compare(Field left, Field right) {
                return left.name.compareToIgnoreCase(right.name);
            }
        };
        // Sorting by name with id first differs from Realm's processor, which adds the columns in
        // the order the fields are declared.
        Collections.sort(values, byName);
        Collections.sort(links, byName);
        List<Field> fields = new ArrayList<Field>();
        if (id != null) {
            fields.add(id);
        }
        fields.addAll(values);
        fields.addAll(links);
        return fields;
    }

    private boolean type(Field field, TypeMirror type) {
        switch (type.getKind()) {
            case LONG: case INT: case SHORT: case BYTE:
                field.columnType = "INTEGER";
                field.javaType = type.toString();
                return true;
            case BOOLEAN:
                field.columnType = "BOOLEAN";
                field.javaType = "boolean";
                return true;
            case DOUBLE:
                field.columnType = "DOUBLE";
                field.javaType = "double";
                return true;
            case FLOAT:
                field.columnType = "FLOAT";
                field.javaType = "float";
                return true;
            // Only String, Date, RealmList of a model and a model type are accepted here, so boxed
            // numbers, Boolean and byte[] fields are reported as unsupported. Realm's processor
            // stores those too, putting byte[] in a BINARY column.
            case DECLARED:
                TypeElement element = (TypeElement) ((DeclaredType) type).asElement();
                String name = element.getQualifiedName().toString();
                field.nullable = true;
                if (name.equals("java.lang.String")) {
                    field.columnType = "STRING";
                    field.javaType = "String";
                    return true;
                }
                if (name.equals("java.util.Date")) {
                    field.columnType = "DATE";
                    field.javaType = "Date";
                    return true;
                }
                if (name.equals("io.realm.RealmList") && ((DeclaredType) type).getTypeArguments().size() == 1) {
                    TypeMirror argument = ((DeclaredType) type).getTypeArguments().get(0);
                    if (!(argument instanceof DeclaredType) || !isModel((TypeElement) ((DeclaredType) argument).asElement())) {
                        return false;
                    }
                    field.columnType = "LIST";
                    field.target = ((DeclaredType) argument).asElement().getSimpleName().toString();
                    field.javaType = "RealmList<" + field.target + ">";
                    return true;
                }
                if (isModel(element)) {
                    field.columnType = "OBJECT";
                    field.target = element.getSimpleName().toString();
                    field.javaType = field.target;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * getX or isX (also x itself for a boolean named isX) for the getter; setX (also setY for a
     * boolean named isY) for the setter.
     */
    private static String accessor(TypeElement model, Field field, boolean getter) {
        List<String> names = new ArrayList<String>();
        boolean isName = field.javaType.equals("boolean") && field.name.length() > 2 && field.name.startsWith("is")
                && Character.isUpperCase(field.name.charAt(2));
        if (getter) {
            names.add("get" + field.cap());
            names.add("is" + field.cap());
            if (isName) {
                names.add(field.name);
            }
        } else {
            names.add("set" + field.cap());
            if (isName) {
                names.add("set" + field.name.substring(2));
            }
        }
        for (String name : names) {
            for (ExecutableElement method : ElementFilter.methodsIn(model.getEnclosedElements())) {
                if (method.getSimpleName().contentEquals(name) && method.getParameters().size() == (getter ? 0 : 1)
                        && !method.getModifiers().contains(Modifier.STATIC)) {
                    return name;
                }
            }
        }
        return null;
    }

    /** Writes the source of one proxy. */
    private static final class Generator {

        private final String pkg;
        private final String model;
        private final String proxy;
        private final List<Field> fields;
        private final Field primaryKey;
        private final StringBuilder out = new StringBuilder();

        Generator(TypeElement type, List<Field> fields) {
            this.pkg = type.getQualifiedName().toString().substring(0, type.getQualifiedName().length() - type.getSimpleName().length() - 1);
            this.model = type.getSimpleName().toString();
            this.proxy = model + "RealmProxy";
            this.fields = fields;
            Field pk = null;
            // With more than one field marked PrimaryKey, the last one is silently used here.
            // Realm's processor reports an error instead.
            for (Field field : fields) {
                if (field.primaryKey) {
                    pk = field;
                }
            }
            this.primaryKey = pk;
        }

        private void w(String line) {
            out.append(line).append('\n');
        }

        private boolean any(String columnType) {
            for (Field field : fields) {
                if (field.columnType.equals(columnType)) {
                    return true;
                }
            }
            return false;
        }

        private static String fail(String message) {
            return "            throw new RealmMigrationNeededException(transaction.getPath(), " + message + ");";
        }

        String generate() {
            header();
            accessors();
            initTable();
            validateTable();
            w("    public static List<String> getFieldNames() {");
            w("        return FIELD_NAMES;");
            w("    }");
            w("");
            createOrUpdateUsingJsonObject();
            createUsingJsonStream();
            copyOrUpdate();
            copy();
            if (primaryKey != null) {
                update();
            }
            toStringMethod();
            hashCodeAndEquals();
            w("    public static String getTableName() {");
            w("        return \"class_" + model + "\";");
            w("    }");
            w("");
            w("}");
            return out.toString();
        }

        private void header() {
            Set<String> models = new TreeSet<String>();
            models.add(model);
            for (Field field : fields) {
                if (field.target != null) {
                    models.add(field.target);
                }
            }
            w("package io.realm;");
            w("");
            w("import android.util.JsonReader;");
            w("import android.util.JsonToken;");
            w("");
            for (String name : models) {
                w("import " + pkg + "." + name + ";");
            }
            w("");
            w("import io.realm.exceptions.RealmMigrationNeededException;");
            w("import io.realm.internal.ColumnInfo;");
            w("import io.realm.internal.ImplicitTransaction;");
            if (any("LIST")) {
                w("import io.realm.internal.LinkView;");
            }
            w("import io.realm.internal.RealmObjectProxy;");
            w("import io.realm.internal.Table;");
            if (any("DATE")) {
                w("import io.realm.internal.android.JsonUtils;");
            }
            w("");
            w("import java.io.IOException;");
            w("import java.util.ArrayList;");
            w("import java.util.Collections;");
            if (any("DATE")) {
                w("import java.util.Date;");
            }
            w("import java.util.HashMap;");
            w("import java.util.List;");
            w("import java.util.Map;");
            w("");
            if (any("LIST")) {
                w("import org.json.JSONArray;");
            }
            w("import org.json.JSONException;");
            w("import org.json.JSONObject;");
            w("");
            w("public class " + proxy + " extends " + model);
            w("    implements RealmObjectProxy {");
            w("");
            w("    static final class " + model + "ColumnInfo extends ColumnInfo {");
            w("");
            for (Field field : fields) {
                w("        public final long " + field.index() + ";");
            }
            w("");
            w("        " + model + "ColumnInfo(String path, Table table) {");
            w("            final Map<String, Long> indicesMap = new HashMap<String, Long>(" + fields.size() + ");");
            for (Field field : fields) {
                w("            indicesMap.put(\"" + field.name + "\", (" + field.index() + " = getValidColumnIndex(path, table, \"" + model + "\", \"" + field.name + "\")));");
            }
            w("");
            w("            setIndicesMap(indicesMap);");
            w("        }");
            w("    }");
            w("");
            w("    private final " + model + "ColumnInfo columnInfo;");
            for (Field field : fields) {
                if (field.isList()) {
                    w("    private " + field.javaType + " " + field.name + "RealmList;");
                }
            }
            w("    private static final List<String> FIELD_NAMES;");
            w("    static {");
            w("        List<String> fieldNames = new ArrayList<String>();");
            for (Field field : fields) {
                w("        fieldNames.add(\"" + field.name + "\");");
            }
            w("        FIELD_NAMES = Collections.unmodifiableList(fieldNames);");
            w("    }");
            w("");
            w("    " + proxy + "(ColumnInfo columnInfo) {");
            w("        this.columnInfo = (" + model + "ColumnInfo) columnInfo;");
            w("    }");
            w("");
        }

        private static String rowType(Field field) {
            switch (field.columnType) {
                case "INTEGER": return "Long";
                case "BOOLEAN": return "Boolean";
                case "DOUBLE": return "Double";
                case "FLOAT": return "Float";
                case "STRING": return "String";
                default: return "Date";
            }
        }

        private void accessors() {
            for (Field field : fields) {
                String index = "columnInfo." + field.index();
                if (field.isList()) {
                    w("    public " + field.javaType + " " + field.getter + "() {");
                    w("        realm.checkIfValid();");
                    w("        // use the cached value if available");
                    w("        if (" + field.name + "RealmList != null) {");
                    w("            return " + field.name + "RealmList;");
                    w("        } else {");
                    w("            LinkView linkView = row.getLinkList(" + index + ");");
                    w("            " + field.name + "RealmList = new " + field.javaType + "(" + field.target + ".class, linkView, realm);");
                    w("            return " + field.name + "RealmList;");
                    w("        }");
                    w("    }");
                    w("");
                    w("    public void " + field.setter + "(" + field.javaType + " value) {");
                    w("        realm.checkIfValid();");
                    w("        LinkView links = row.getLinkList(" + index + ");");
                    w("        links.clear();");
                    w("        if (value == null) {");
                    w("            return;");
                    w("        }");
                    w("        for (RealmObject linkedObject : value) {");
                    w("            if (!linkedObject.isValid()) {");
                    w("                throw new IllegalArgumentException(\"Each element of 'value' must be a valid managed object.\");");
                    w("            }");
                    w("            if (linkedObject.realm != realm) {");
                    w("                throw new IllegalArgumentException(\"Each element of 'value' must belong to the same Realm.\");");
                    w("            }");
                    w("            links.add(linkedObject.row.getIndex());");
                    w("        }");
                    w("    }");
                    w("");
                    continue;
                }
                w("    @SuppressWarnings(\"cast\")");
                w("    public " + field.javaType + " " + field.getter + "() {");
                w("        realm.checkIfValid();");
                if (field.columnType.equals("OBJECT")) {
                    w("        if (row.isNullLink(" + index + "))");
                    w("            return null;");
                    w("        return (" + field.target + ")realm.get(" + field.target + ".class, row.getLink(" + index + "));");
                } else if (field.columnType.equals("DATE")) {
                    w("        if (row.isNull(" + index + ")) return null;");
                    w("        return (java.util.Date) row.getDate(" + index + ");");
                } else if (field.columnType.equals("STRING")) {
                    w("        return (java.lang.String) row.getString(" + index + ");");
                } else {
                    w("        return (" + field.javaType + ") row.get" + (field.columnType.equals("INTEGER") ? "Long" : rowType(field)) + "(" + index + ");");
                }
                w("    }");
                w("");
                w("    public void " + field.setter + "(" + field.javaType + " value) {");
                w("        realm.checkIfValid();");
                if (field.columnType.equals("OBJECT")) {
                    w("        if (value == null) {");
                    w("            row.nullifyLink(" + index + ");");
                    w("            return;");
                    w("        }");
                    w("        if (!value.isValid()) {");
                    w("            throw new IllegalArgumentException(\"'value' is not a valid managed object.\");");
                    w("        }");
                    w("        if (value.realm != this.realm) {");
                    w("            throw new IllegalArgumentException(\"'value' belongs to a different Realm.\");");
                    w("        }");
                    w("        row.setLink(" + index + ", value.row.getIndex());");
                } else if (field.nullable) {
                    w("        if (value == null) {");
                    w("            row.setNull(" + index + ");");
                    w("            return;");
                    w("        }");
                    if (field.columnType.equals("STRING")) {
                        w("        row.setString(" + index + ", (String) value);");
                    } else {
                        w("        row.setDate(" + index + ", value);");
                    }
                } else {
                    w("        row.set" + (field.columnType.equals("INTEGER") ? "Long" : rowType(field)) + "(" + index + ", value);");
                }
                w("    }");
                w("");
            }
        }

        private void initTable() {
            w("    public static Table initTable(ImplicitTransaction transaction) {");
            w("        if(!transaction.hasTable(\"class_" + model + "\")) {");
            w("            Table table = transaction.getTable(\"class_" + model + "\");");
            for (Field field : fields) {
                if (field.isLink()) {
                    w("            if (!transaction.hasTable(\"class_" + field.target + "\")) {");
                    w("                " + field.target + "RealmProxy.initTable(transaction);");
                    w("            }");
                    w("            table.addColumnLink(RealmFieldType." + field.columnType + ", \"" + field.name + "\", transaction.getTable(\"class_" + field.target + "\"));");
                } else {
                    w("            table.addColumn(RealmFieldType." + field.columnType + ", \"" + field.name + "\", " + field.nullable + ");");
                }
            }
            if (primaryKey != null) {
                w("            table.addSearchIndex(table.getColumnIndex(\"" + primaryKey.name + "\"));");
                w("            table.setPrimaryKey(\"" + primaryKey.name + "\");");
            } else {
                w("            table.setPrimaryKey(\"\");");
            }
            w("            return table;");
            w("        }");
            w("        return transaction.getTable(\"class_" + model + "\");");
            w("    }");
            w("");
        }

        private void validateTable() {
            int count = fields.size();
            w("    public static " + model + "ColumnInfo validateTable(ImplicitTransaction transaction) {");
            w("        if (!transaction.hasTable(\"class_" + model + "\")) {");
            w(fail("\"The " + model + " class is missing from the schema for this Realm.\""));
            w("        }");
            w("        Table table = transaction.getTable(\"class_" + model + "\");");
            w("        if (table.getColumnCount() != " + count + ") {");
            w(fail("\"Field count does not match - expected " + count + " but was \" + table.getColumnCount()"));
            w("        }");
            w("        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();");
            w("        for (long i = 0; i < " + count + "; i++) {");
            w("            columnTypes.put(table.getColumnName(i), table.getColumnType(i));");
            w("        }");
            w("");
            w("        final " + model + "ColumnInfo columnInfo = new " + model + "ColumnInfo(transaction.getPath(), table);");
            w("");
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                String name = field.name;
                w("        if (!columnTypes.containsKey(\"" + name + "\")) {");
                if (field.isList()) {
                    w(fail("\"Missing field '" + name + "'\""));
                } else {
                    w(fail("\"Missing field '" + name + "' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().\""));
                }
                w("        }");
                w("        if (columnTypes.get(\"" + name + "\") != RealmFieldType." + field.columnType + ") {");
                if (field.isLink()) {
                    w(fail("\"Invalid type '" + field.target + "' for field '" + name + "'\""));
                    w("        }");
                    w("        if (!transaction.hasTable(\"class_" + field.target + "\")) {");
                    w(fail("\"Missing class 'class_" + field.target + "' for field '" + name + "'\""));
                    w("        }");
                    String table = "table_" + i;
                    String target = "table.getLinkTarget(columnInfo." + field.index() + ")";
                    w("        Table " + table + " = transaction.getTable(\"class_" + field.target + "\");");
                    w("        if (!" + target + ".hasSameSchema(" + table + ")) {");
                    w(fail("\"Invalid " + (field.isList() ? "RealmList type" : "RealmObject") + " for field '" + name + "': '\" + " + target + ".getName() + \"' expected - was '\" + " + table + ".getName() + \"'\""));
                    w("        }");
                    continue;
                }
                w(fail("\"Invalid type '" + field.javaType + "' for field '" + name + "' in existing Realm file.\""));
                w("        }");
                if (field.nullable) {
                    w("        if (!table.isColumnNullable(columnInfo." + field.index() + ")) {");
                    w(fail("\"Field '" + name + "' is required. Either set @Required to field '" + name + "' or migrate using io.realm.internal.Table.convertColumnToNullable().\""));
                } else {
                    w("        if (table.isColumnNullable(columnInfo." + field.index() + ")) {");
                    w(fail("\"Field '" + name + "' does support null values in the existing Realm file. Use corresponding boxed type for field '" + name + "' or migrate using io.realm.internal.Table.convertColumnToNotNullable().\""));
                }
                w("        }");
                if (field.primaryKey) {
                    w("        if (table.getPrimaryKey() != table.getColumnIndex(\"" + name + "\")) {");
                    w(fail("\"Primary key not defined for field '" + name + "' in existing Realm file. Add @PrimaryKey.\""));
                    w("        }");
                    w("        if (!table.hasSearchIndex(table.getColumnIndex(\"" + name + "\"))) {");
                    w(fail("\"Index not defined for field '" + name + "' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().\""));
                    w("        }");
                }
            }
            w("        return columnInfo;");
            w("    }");
            w("");
        }

        /** The JSON getter for a scalar field, e.g. (int) json.getInt("x"). */
        private static String jsonValue(Field field) {
            String key = "(\"" + field.name + "\")";
            switch (field.javaType) {
                case "long": return "(long) json.getLong" + key;
                case "int": case "short": case "byte": return "(" + field.javaType + ") json.getInt" + key;
                case "boolean": return "(boolean) json.getBoolean" + key;
                case "double": case "float": return "(" + field.javaType + ") json.getDouble" + key;
                default: return "(String) json.getString" + key;
            }
        }

        /** The stream reader call for a scalar field, e.g. (int) reader.nextInt(). */
        private static String streamValue(Field field) {
            switch (field.javaType) {
                case "long": return "(long) reader.nextLong()";
                case "int": case "short": case "byte": return "(" + field.javaType + ") reader.nextInt()";
                case "boolean": return "(boolean) reader.nextBoolean()";
                case "double": case "float": return "(" + field.javaType + ") reader.nextDouble()";
                default: return "(String) reader.nextString()";
            }
        }

        private void createOrUpdateUsingJsonObject() {
            w("    @SuppressWarnings(\"cast\")");
            w("    public static " + model + " createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)");
            w("        throws JSONException {");
            if (primaryKey != null) {
                String pk = primaryKey.name;
                w("        " + model + " obj = null;");
                w("        if (update) {");
                w("            Table table = realm.getTable(" + model + ".class);");
                w("            long pkColumnIndex = table.getPrimaryKey();");
                w("            if (!json.isNull(\"" + pk + "\")) {");
                w("                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong(\"" + pk + "\"));");
                w("                if (rowIndex != -1L) {");
                w("                    obj = new " + proxy + "(realm.schema.getColumnInfo(" + model + ".class));");
                w("                    obj.realm = realm;");
                w("                    obj.row = table.getUncheckedRow(rowIndex);");
                w("                }");
                w("            }");
                w("        }");
                w("        if (obj == null) {");
                w("            if (json.has(\"" + pk + "\")) {");
                w("                if (json.isNull(\"" + pk + "\")) {");
                w("                    obj = (" + model + ") realm.createObject(" + model + ".class, null);");
                w("                } else {");
                w("                    obj = (" + model + ") realm.createObject(" + model + ".class, json.getLong(\"" + pk + "\"));");
                w("                }");
                w("            } else {");
                w("                obj = (" + model + ") realm.createObject(" + model + ".class);");
                w("            }");
                w("        }");
            } else {
                w("        " + model + " obj = realm.createObject(" + model + ".class);");
            }
            for (Field field : fields) {
                String name = field.name;
                w("        if (json.has(\"" + name + "\")) {");
                w("            if (json.isNull(\"" + name + "\")) {");
                if (field.nullable || field.isLink()) {
                    w("                obj." + field.setter + "(null);");
                } else {
                    w("                throw new IllegalArgumentException(\"Trying to set non-nullable field " + name + " to null.\");");
                }
                w("            } else {");
                if (field.isList()) {
                    w("                obj." + field.getter + "().clear();");
                    w("                JSONArray array = json.getJSONArray(\"" + name + "\");");
                    w("                for (int i = 0; i < array.length(); i++) {");
                    w("                    " + field.target + " item = " + field.target + "RealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);");
                    w("                    obj." + field.getter + "().add(item);");
                    w("                }");
                } else if (field.isLink()) {
                    w("                " + field.target + " " + name + "Obj = " + field.target + "RealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject(\"" + name + "\"), update);");
                    w("                obj." + field.setter + "(" + name + "Obj);");
                } else if (field.columnType.equals("DATE")) {
                    w("                Object timestamp = json.get(\"" + name + "\");");
                    w("                if (timestamp instanceof String) {");
                    w("                    obj." + field.setter + "(JsonUtils.stringToDate((String) timestamp));");
                    w("                } else {");
                    w("                    obj." + field.setter + "(new Date(json.getLong(\"" + name + "\")));");
                    w("                }");
                } else {
                    w("                obj." + field.setter + "(" + jsonValue(field) + ");");
                }
                w("            }");
                w("        }");
            }
            w("        return obj;");
            w("    }");
            w("");
        }

        private void createUsingJsonStream() {
            w("    @SuppressWarnings(\"cast\")");
            w("    public static " + model + " createUsingJsonStream(Realm realm, JsonReader reader)");
            w("        throws IOException {");
            w("        " + model + " obj = realm.createObject(" + model + ".class);");
            w("        reader.beginObject();");
            w("        while (reader.hasNext()) {");
            w("            String name = reader.nextName();");
            String prefix = "            if";
            for (Field field : fields) {
                w(prefix + " (name.equals(\"" + field.name + "\")) {");
                prefix = "            } else if";
                w("                if (reader.peek() == JsonToken.NULL) {");
                w("                    reader.skipValue();");
                if (field.nullable || field.isLink()) {
                    w("                    obj." + field.setter + "(null);");
                } else {
                    w("                    throw new IllegalArgumentException(\"Trying to set non-nullable field " + field.name + " to null.\");");
                }
                if (field.columnType.equals("DATE")) {
                    w("                } else if (reader.peek() == JsonToken.NUMBER) {");
                    w("                    long timestamp = reader.nextLong();");
                    w("                    if (timestamp > -1) {");
                    w("                        obj." + field.setter + "(new Date(timestamp));");
                    w("                    }");
                    w("                } else {");
                    w("                    obj." + field.setter + "(JsonUtils.stringToDate(reader.nextString()));");
                    w("                }");
                    continue;
                }
                w("                } else {");
                if (field.isList()) {
                    w("                    reader.beginArray();");
                    w("                    while (reader.hasNext()) {");
                    w("                        " + field.target + " item = " + field.target + "RealmProxy.createUsingJsonStream(realm, reader);");
                    w("                        obj." + field.getter + "().add(item);");
                    w("                    }");
                    w("                    reader.endArray();");
                } else if (field.isLink()) {
                    w("                    " + field.target + " " + field.name + "Obj = " + field.target + "RealmProxy.createUsingJsonStream(realm, reader);");
                    w("                    obj." + field.setter + "(" + field.name + "Obj);");
                } else {
                    w("                    obj." + field.setter + "(" + streamValue(field) + ");");
                }
                w("                }");
            }
            if (fields.isEmpty()) {
                w("            reader.skipValue();");
            } else {
                w("            } else {");
                w("                reader.skipValue();");
                w("            }");
            }
            w("        }");
            w("        reader.endObject();");
            w("        return obj;");
            w("    }");
            w("");
        }

        private void copyOrUpdate() {
            w("    public static " + model + " copyOrUpdate(Realm realm, " + model + " object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {");
            w("        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {");
            w("            return object;");
            w("        }");
            if (primaryKey == null) {
                w("        return copy(realm, object, update, cache);");
                w("    }");
                w("");
                return;
            }
            w("        " + model + " realmObject = null;");
            w("        boolean canUpdate = update;");
            w("        if (canUpdate) {");
            w("            Table table = realm.getTable(" + model + ".class);");
            w("            long pkColumnIndex = table.getPrimaryKey();");
            // The primary key is always looked up with findFirstLong here and in the JSON import.
            // Realm's processor generates findFirstString for a String primary key.
            w("            long rowIndex = table.findFirstLong(pkColumnIndex, object." + primaryKey.getter + "());");
            w("            if (rowIndex == -1L) {");
            w("                canUpdate = false;");
            w("            } else {");
            w("                realmObject = new " + proxy + "(realm.schema.getColumnInfo(" + model + ".class));");
            w("                realmObject.realm = realm;");
            w("                realmObject.row = table.getUncheckedRow(rowIndex);");
            w("                cache.put(object, (RealmObjectProxy) realmObject);");
            w("            }");
            w("        }");
            w("        return canUpdate ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);");
            w("    }");
            w("");
        }

        /** The link and list parts of copy and update. */
        private void copyLinks(String update, boolean clearLists) {
            for (Field field : fields) {
                String name = field.name;
                if (field.isList()) {
                    w("");
                    w("        " + field.javaType + " " + name + "List = newObject." + field.getter + "();");
                    if (clearLists) {
                        w("        " + field.javaType + " " + name + "RealmList = realmObject." + field.getter + "();");
                        w("        " + name + "RealmList.clear();");
                        w("        if (" + name + "List != null) {");
                    } else {
                        w("        if (" + name + "List != null) {");
                        w("            " + field.javaType + " " + name + "RealmList = realmObject." + field.getter + "();");
                    }
                    w("            for (int i = 0; i < " + name + "List.size(); i++) {");
                    w("                " + field.target + " " + name + "Item = (" + field.target + ") cache.get(" + name + "List.get(i));");
                    w("                if (" + name + "Item != null) {");
                    w("                    " + name + "RealmList.add(" + name + "Item);");
                    w("                } else {");
                    w("                    " + name + "RealmList.add(" + field.target + "RealmProxy.copyOrUpdate(realm, " + name + "List.get(i), " + update + ", cache));");
                    w("                }");
                    w("            }");
                    w("        }");
                    w("");
                } else if (field.isLink()) {
                    w("        " + field.target + " " + name + "Obj = newObject." + field.getter + "();");
                    w("        if (" + name + "Obj != null) {");
                    w("            " + field.target + " cache" + name + " = (" + field.target + ") cache.get(" + name + "Obj);");
                    w("            if (cache" + name + " != null) {");
                    w("                realmObject." + field.setter + "(cache" + name + ");");
                    w("            } else {");
                    w("                realmObject." + field.setter + "(" + field.target + "RealmProxy.copyOrUpdate(realm, " + name + "Obj, " + update + ", cache));");
                    w("            }");
                    w("        } else {");
                    w("            realmObject." + field.setter + "(null);");
                    w("        }");
                }
            }
        }

        private void copy() {
            w("    public static " + model + " copy(Realm realm, " + model + " newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {");
            if (primaryKey != null) {
                w("        " + model + " realmObject = realm.createObject(" + model + ".class, newObject." + primaryKey.getter + "());");
            } else {
                w("        " + model + " realmObject = realm.createObject(" + model + ".class);");
            }
            w("        cache.put(newObject, (RealmObjectProxy) realmObject);");
            for (Field field : fields) {
                if (!field.isLink()) {
                    w("        realmObject." + field.setter + "(newObject." + field.getter + "());");
                }
            }
            copyLinks("update", false);
            w("        return realmObject;");
            w("    }");
            w("");
        }

        private void update() {
            w("    static " + model + " update(Realm realm, " + model + " realmObject, " + model + " newObject, Map<RealmObject, RealmObjectProxy> cache) {");
            for (Field field : fields) {
                if (!field.isLink() && !field.primaryKey) {
                    w("        realmObject." + field.setter + "(newObject." + field.getter + "());");
                }
            }
            copyLinks("true", true);
            w("        return realmObject;");
            w("    }");
            w("");
        }

        private void toStringMethod() {
            w("    @Override");
            w("    public String toString() {");
            w("        if (!isValid()) {");
            w("            return \"Invalid object\";");
            w("        }");
            w("        StringBuilder stringBuilder = new StringBuilder(\"" + model + " = [\");");
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                String get = field.getter + "()";
                if (i > 0) {
                    w("        stringBuilder.append(\",\");");
                }
                w("        stringBuilder.append(\"{" + field.name + ":\");");
                if (field.isList()) {
                    w("        stringBuilder.append(\"RealmList<" + field.target + ">[\").append(" + get + ".size()).append(\"]\");");
                } else if (field.isLink()) {
                    w("        stringBuilder.append((" + get + " != null ? \"" + field.target + "\" : \"null\"));");
                } else if (field.nullable) {
                    w("        stringBuilder.append(" + get + " != null ? " + get + " : \"null\");");
                } else {
                    w("        stringBuilder.append(" + get + ");");
                }
                w("        stringBuilder.append(\"}\");");
            }
            w("        stringBuilder.append(\"]\");");
            w("        return stringBuilder.toString();");
            w("    }");
            w("");
        }

        private void hashCodeAndEquals() {
            String other = "other" + model;
            w("    @Override");
            w("    public int hashCode() {");
            w("        String realmName = realm.getPath();");
            w("        String tableName = row.getTable().getName();");
            w("        long rowIndex = row.getIndex();");
            w("");
            w("        int result = 17;");
            w("        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);");
            w("        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);");
            w("        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));");
            w("        return result;");
            w("    }");
            w("");
            w("    @Override");
            w("    public boolean equals(Object o) {");
            w("        if (this == o) return true;");
            w("        if (o == null || getClass() != o.getClass()) return false;");
            w("");
            w("        " + proxy + " " + other + " = (" + proxy + ")o;");
            w("");
            w("        String realmName = realm.getPath();");
            w("        String otherRealmName = " + other + ".realm.getPath();");
            w("        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;");
            w("");
            w("        String tableName = row.getTable().getName();");
            w("        String otherTableName = " + other + ".row.getTable().getName();");
            w("        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;");
            w("");
            w("        if (row.getIndex() != " + other + ".row.getIndex()) return false;");
            w("");
            w("        return true;");
            w("    }");
            w("");
        }
    }
}
