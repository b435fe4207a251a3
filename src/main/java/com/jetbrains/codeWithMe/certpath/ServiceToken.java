package com.jetbrains.codeWithMe.certpath;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kotlin.collections.CollectionsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceToken {
    private static final String EMPTY = "";

    // Per-string seed offsets used by decodeString, indexed by the first character of the encrypted entry.
    private static final int[] SEED_TABLE = {
            83, 74, 68, 206, 174, 104, 78, 20, 34, 252,
            192, 147, 234, 72, 26, 95, 27, 189, 232, 89,
            248, 37, 10, 135, 165, 230, 229, 109, 213, 45,
            12, 118, 67, 203, 164, 113, 69, 43, 140, 4,
            134, 42, 169, 65, 238, 154, 115, 30, 52, 51,
            8, 50, 205, 108, 57, 183, 80, 226, 85, 138,
            225, 202, 251, 173, 166, 132, 123, 149, 184, 46,
            137, 102, 39, 120, 161, 222, 99, 168, 0, 22,
            49, 224, 81, 198, 125, 157, 179, 187, 28, 19,
            247, 130, 227, 88, 98, 116, 107, 188, 172, 254,
            112, 162, 141, 96, 186, 239, 215, 146, 84, 71,
            220, 127, 90, 100, 16, 209, 182, 29, 191, 133,
            236, 73, 151, 197, 245, 195, 117, 58, 167, 21,
            142, 139, 87, 61, 25, 5, 121, 38, 40, 13,
            91, 105, 110, 70, 119, 208, 170, 82, 124, 153,
            190, 228, 136, 210, 219, 201, 221, 249, 212, 76,
            175, 55, 171, 177, 2, 158, 180, 196, 44, 163,
            93, 94, 36, 1, 62, 207, 244, 237, 32, 194,
            59, 217, 144, 97, 23, 33, 101, 148, 106, 47,
            103, 145, 111, 122, 11, 200, 64, 150, 176, 155,
            53, 193, 211, 152, 54, 48, 160, 233, 250, 253,
            92, 143, 14, 214, 156, 223, 243, 204, 241, 231,
            242, 246, 17, 131, 15, 128, 9, 216, 77, 185,
            218, 60, 66, 86, 240, 178, 7, 24, 255, 35,
            18, 181, 6, 159, 114, 75, 56, 41, 199, 31,
            129, 235, 79, 126, 63, 3
    };

    private static final String[] encryptedStrings;
    private static final String[] decodedStrings;

    // Splits the two encoded blobs into length-prefixed chunks and strips their first XOR layer.
    static {
        int[] chunkKey = {70, 4, 7, 118, 47, 74, 31};
        String[] table = new String[24];
        int count = 0;
        String blob = "\u00db\u00e0_\u0081\u00f8\u000e#\u00bc+\u0086\u00c2\u00cf5j\u00ff\u001cV\u00e3FI\u00b5\"\u00d8\u009cX\u00bb\u0095#\u00a2\u0017\u008d5G\u00d0\u00b3\u00b4\u00c1\u001f\u00aa_\u00e8\u0081|\u009dUB\u0012\u00f2\u0088\u001b\u00cf\u00fb\u00e7\u00fbN\u007f2\u0014\u00fb\u00d2\u0091\u00cd%\u00bc\u00bd\u00c9!\u00b6q)O\u00cd\u007b\u00d0\u00e5QJx\u0098\u00b9\u000c?<\u00d7\u00b5%\u001b\u0019\u007bwEh*\u00fd!_\u00de\u0006/,V6\u0002\u0011\u00c4aH\u0005\u0015H\u00d8\u00ebY\u0003%Z\u00e5*\u009f\u00a5\u00b0\u009c\u0088\u00c7\u0002\u0083\u00e4\u00ac\u00b9\u00b4\u00b2\u00dd\u00dey\u0080\u00abk9Gb\u007dm\u00c2\u00cc\u00a0\u00ee\u000c\u0091X\u00f1\u00ad\u00b4\u00ac\u00cd\u000eH/\u00c6\u00d8\u00fd\u0002\u0002=";
        int blobLength = "\u00db\u00e0_\u0081\u00f8\u000e#\u00bc+\u0086\u00c2\u00cf5j\u00ff\u001cV\u00e3FI\u00b5\"\u00d8\u009cX\u00bb\u0095#\u00a2\u0017\u008d5G\u00d0\u00b3\u00b4\u00c1\u001f\u00aa_\u00e8\u0081|\u009dUB\u0012\u00f2\u0088\u001b\u00cf\u00fb\u00e7\u00fbN\u007f2\u0014\u00fb\u00d2\u0091\u00cd%\u00bc\u00bd\u00c9!\u00b6q)O\u00cd\u007b\u00d0\u00e5QJx\u0098\u00b9\u000c?<\u00d7\u00b5%\u001b\u0019\u007bwEh*\u00fd!_\u00de\u0006/,V6\u0002\u0011\u00c4aH\u0005\u0015H\u00d8\u00ebY\u0003%Z\u00e5*\u009f\u00a5\u00b0\u009c\u0088\u00c7\u0002\u0083\u00e4\u00ac\u00b9\u00b4\u00b2\u00dd\u00dey\u0080\u00abk9Gb\u007dm\u00c2\u00cc\u00a0\u00ee\u000c\u0091X\u00f1\u00ad\u00b4\u00ac\u00cd\u000eH/\u00c6\u00d8\u00fd\u0002\u0002=".length();
        int chunkLength = '\u0015';
        int xorKey = 83;
        boolean secondBlob = false;
        int index = -1;
        while (true) {
            index++;
            char[] chars = blob.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (xorKey ^ chunkKey[i % 7]));
            }
            table[count++] = new String(chars).intern();
            index += chunkLength;
            if (index < blobLength) {
                chunkLength = blob.charAt(index);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "\u0009\u008e=[Q\u00b8\u0000S\u0098\u0007\u0085\u000c8S\u00e1\"y\u0011\u00a4/\u00ac\u00ee\u0082\u007b\n\u00be\u00a7~ 4r\u007b\u007b\u00b4\u000f\r\u00b6\u00e4,\u008b[\u00efdJ\u00ad\u0096\u0085m\u00f5\u0006\u00bfDIP\"\u00e7\u0007%_\u00a1t\u00d2\u00f8.\u0004\u00ee\u00e7E\u00cd\u000b,\u0090\u00e8\u00f3\u00b2\u00edH\u00d2\u0006\u008e^\u0007\u008a\u00a2~+i\u00e2\u001a\u0005\u00a5\u00a8\u0012<\u007f\u000c8\u0008\u0091\u00e7B\u00bbUk\u0096@D\u0010\u0009\u009bD\u0088\u00be\u00afc\u00dc\u0093\u001c\n\u00a0QG\u00b0\u00ea\u00cbi\u00b5H\u00a7\u00071\u00fc\u0018?\u0088\n\u00fb\u00083\u0099U%\u00b3DX\u00e3\u0008\u0000\u00e4\u00f8\u008d\u00df\u00f3a\u00a6\u0005\u00ff\u00ef\u0094\u00bf\u00c4";
            blobLength = "\u0009\u008e=[Q\u00b8\u0000S\u0098\u0007\u0085\u000c8S\u00e1\"y\u0011\u00a4/\u00ac\u00ee\u0082\u007b\n\u00be\u00a7~ 4r\u007b\u007b\u00b4\u000f\r\u00b6\u00e4,\u008b[\u00efdJ\u00ad\u0096\u0085m\u00f5\u0006\u00bfDIP\"\u00e7\u0007%_\u00a1t\u00d2\u00f8.\u0004\u00ee\u00e7E\u00cd\u000b,\u0090\u00e8\u00f3\u00b2\u00edH\u00d2\u0006\u008e^\u0007\u008a\u00a2~+i\u00e2\u001a\u0005\u00a5\u00a8\u0012<\u007f\u000c8\u0008\u0091\u00e7B\u00bbUk\u0096@D\u0010\u0009\u009bD\u0088\u00be\u00afc\u00dc\u0093\u001c\n\u00a0QG\u00b0\u00ea\u00cbi\u00b5H\u00a7\u00071\u00fc\u0018?\u0088\n\u00fb\u00083\u0099U%\u00b3DX\u00e3\u0008\u0000\u00e4\u00f8\u008d\u00df\u00f3a\u00a6\u0005\u00ff\u00ef\u0094\u00bf\u00c4".length();
            chunkLength = '\u000b';
            xorKey = 64;
            secondBlob = true;
            index = -1;
        }
        encryptedStrings = table;
        decodedStrings = new String[24];
    }

    private static final CertificateChainVerifier primaryKey = CertificateChainVerifier.createPrimary();
    private static final CertificateChainVerifier fallbackKey = CertificateChainVerifier.createFallback();

    private static final Function<Map<String, JsonElement>, String> idField = stringField(decodeString(2135654580 + 25208, 2135654580 + 18547, (int)80021694995490L));
    private static final Function<Map<String, JsonElement>, String> nameField = stringField(decodeString(2135654580 + 25209, -2135654580 - 8292, (int)80021694995490L));

    private static final Function<Map<String, JsonElement>, String> emailField = stringField(decodeString(2135654580 + 25198, -2135654580 - 20434, (int)80021694995490L));
    private static final Function<Map<String, JsonElement>, String> roleField = stringField(decodeString(2135654580 + 25199, 2135654580 + 19230, (int)80021694995490L));
    private static final Function<Map<String, JsonElement>, String> statusField = stringField(decodeString(2135654580 + 25196, 2135654580 + 5425, (int)80021694995490L));

    private static final Function<Map<String, JsonElement>, Boolean> activeField = booleanField(decodeString(2135654580 + 25197, 2135654580 + 22567, (int)80021694995490L));

    private static final Function<Map<String, JsonElement>, String> licenseField = stringField(decodeString(2135654580 + 25202, 2135654580 + 16174, (int)80021694995490L));
    private static final Function<Map<String, JsonElement>, String> planField = stringField(decodeString(2135654580 + 25203, -2135654580 - 12628, (int)80021694995490L));

    private static final Function<Map<String, JsonElement>, Integer> countField = intField(decodeString(2135654580 + 25200, -2135654580 - 27512, (int)80021694995490L));

    private static final Function<Map<String, JsonElement>, Boolean> enabledField = booleanField(decodeString(2135654580 + 25201, 2135654580 + 16050, (int)80021694995490L));

    private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> itemsField = listField(decodeString(2135654580 + 25222, -2135654580 - 27123, (int)80021694995490L));

    private static final Function<Map<String, JsonElement>, String> titleField = stringField(decodeString(2135654580 + 25223, -2135654580 - 6625, (int)80021694995490L));
    private static final Function<Map<String, JsonElement>, LocalDate> startDateField = dateField(decodeString(2135654580 + 25220, -2135654580 - 19847, (int)80021694995490L));
    private static final Function<Map<String, JsonElement>, LocalDate> endDateField = dateField(decodeString(2135654580 + 25221, -2135654580 - 2726, (int)80021694995490L));

    private static final Function<Map<String, JsonElement>, Boolean> expiredField = booleanField(decodeString(2135654580 + 25226, -2135654580 - 21537, (int)80021694995490L));
    private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> metadataField = fieldAccessor(decodeString(2135654580 + 25227, -2135654580 - 1638, (int)80021694995490L), (Function<JsonElement, Map<String, JsonElement>>) (element -> element instanceof JsonObject ? (JsonObject)element : Collections.emptyMap()));

    private static final Function<Map<String, JsonElement>, String> urlField = stringField(decodeString(2135654580 + 25210, 2135654580 + 28327, (int)80021694995490L));
    private static final Function<Map<String, JsonElement>, String> subtitleField = stringField(decodeString(2135654580 + 25224, -2135654580 - -149, (int)80021694995490L));
    private static final Function<Map<String, JsonElement>, String> ownerField = stringField(decodeString(2135654580 + 25225, 2135654580 + 9955, (int)80021694995490L));

    private final String source;
    private final Map<String, JsonElement> fields;

    public ServiceToken(String token) throws Exception {
        this(token, false);
    }

    public ServiceToken(String token, boolean trustedKeysOnly) throws Exception {
        this.source = token;
        String[] split = token.split("-");
        if (split.length != 4) {
            throw new CertPathException(decodeString(-298053180 - 256, 298053180 - 9031, (int)101176842629068L));
        }
        else {
            Json d = Json.Default;
            String payload = verifyPayload(split[1], split[2], split[3], trustedKeysOnly);
            JsonElement element = d.parseToJsonElement(payload);
            if (!(element instanceof JsonObject)) throw new CertPathException(decodeString(-298053180 - 255, -298053180 - -26945, (int)101176842629068L));
            fields = (JsonObject)element;
            if (!split[0].equals(this.getLicense())) throw new CertPathException(decodeString(-298053180 - 254, 298053180 - 19937, (int)101176842629068L));
        }
    }

    public static ServiceToken parseMatching(String token, Iterable<String> acceptedTags) {
        try {
            if (token != null) {
                HashSet<String> accepted = CollectionsKt.toCollection(acceptedTags, new HashSet<String>());
                if (!accepted.isEmpty()) {
                    ServiceToken parsed = new ServiceToken(token);
                    for (String tag : parsed.getTags()) {
                        if (accepted.contains(tag)) {
                            return parsed;
                        }
                    }
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getSource() {
        return source;
    }

    @Nullable
    public String getTitle() {
        return titleField.apply(fields);
    }

    @Nullable
    public String getSubtitle() {
        return subtitleField.apply(fields);
    }

    @Nullable
    public String getOwner() {
        return ownerField.apply(fields);
    }

    @Nullable
    public String getUrl() {
        return urlField.apply(fields);
    }

    @Nullable
    public String getEmail() {
        return emailField.apply(fields);
    }

    public boolean isActive() {
        return Boolean.TRUE.equals(activeField.apply(fields));
    }

    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabledField.apply(fields));
    }

    @Nullable
    public String getLicense() {
        return licenseField.apply(fields);
    }

    @Nullable
    public String getPlan() {
        return planField.apply(fields);
    }

    public int getCount() {
        Integer count = countField.apply(fields);
        return count != null ? (int)count : 0;
    }

    @NotNull
    public Iterable<String> getTags() {
        return StreamSupport.stream(itemsField.apply(fields).spliterator(), false)
                .map(idField)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Nullable
    public LocalDate getStartDate(String tag) {
        return startDateField.apply(this.findEntry(tag));
    }

    @Nullable
    public LocalDate getEndDate(String tag) {
        return endDateField.apply(this.findEntry(tag));
    }

    public boolean hasFlag(String key) {
        return Boolean.TRUE.equals(expiredField.apply(this.findEntry(key)));
    }

    public boolean isExpired(String key) {
        Map<String, JsonElement> entry = this.findEntry(key);
        if (entry.isEmpty()) {
            return true;
        } else {
            LocalDate date = endDateField.apply(entry);
            if (date == null) {
                return false;
            } else {
                LocalDate today = LocalDate.now();
                boolean expiredDate = date.isBefore(today);
                boolean expired;
                if (expiredDate) {
                    expired = date.plusDays(1 + this.getCount()).isBefore(today);
                } else {
                    expired = expiredDate;
                }

                return expired;
            }
        }
    }

    public int getIntValue(String tag) {
        try {
            String value = this.getStringOrDefault(tag, decodeString(-653908230 - -3631, -653908230 - -7331, (int)58949080025634L));
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Nullable
    public Boolean getBooleanValue(String tag) {
        Map<String, JsonElement> entry = this.findEntry(tag);
        Map<String, JsonElement> obj = metadataField.apply(entry);
        String value = statusField.apply(obj);
        return value == null ? null : Boolean.parseBoolean(value);
    }

    @Nullable
    public String getNestedString(String tag) {
        Map<String, JsonElement> entry = this.findEntry(tag);
        Map<String, JsonElement> obj = metadataField.apply(entry);
        String value = nameField.apply(obj);
        return value;
    }

    @Nullable
    public String getStringOrDefault(String tag, String key) {
        Function<Map<String, JsonElement>, String> field = decodeString(-1482794910 - 25808, -1482794910 - 22651, (int)75184885353630L).equals(key) ? idField : stringField(key);
        Function<Map<String, JsonElement>, Map<String, JsonElement>> metadata = metadataField;
        return field.apply(metadata.apply(this.findEntry(tag)));
    }

    @NotNull
    private Map<String, JsonElement> findEntry(String tag) {
        Iterator<Map<String, JsonElement>> iterator = itemsField.apply(this.fields).iterator();

        Map<String, JsonElement> entry;
        do {
            if (!iterator.hasNext()) return Collections.emptyMap();
            entry = iterator.next();
        } while(!tag.equals(idField.apply(entry)));
        return entry;
    }

    private static String verifyPayload(String payload, String signature, String certificate, boolean trustedKeysOnly) throws Exception {
        Verifier verifier = new Verifier();
        CertificateChainVerifier chainVerifier = trustedKeysOnly ? primaryKey : fallbackKey;
        byte[] certificateBytes = Base64.getDecoder().decode(certificate);
        ChainVerificationResult result = chainVerifier.verifyFull(certificateBytes, Collections.emptySet(), false);
        verifier.initVerify(result.getCertificate().getPublicKey());
        byte[] payloadBytes = Base64.getDecoder().decode(payload);
        verifier.update(payloadBytes, 0, payloadBytes.length);
        byte[] signatureBytes = Base64.getDecoder().decode(signature);
        if (verifier.verify(signatureBytes)) {
            return new String(payloadBytes, StandardCharsets.UTF_8);
        }
        throw new CertPathException(decodeString(-243265920 - 17181, -243265920 - 23832, (int)51827613660270L));
    }

    private static Function<Map<String, JsonElement>, Integer> intField(String name) {
        return fieldAccessor(name, (Function<JsonElement, Integer>) jsonElement -> {
            if (!(jsonElement instanceof JsonPrimitive)) return null;
            JsonPrimitive primitive = (JsonPrimitive) jsonElement;
            if (primitive.isString()) return null;
            try {
                return Integer.parseInt(primitive.getContent());
            } catch (NumberFormatException e) {
                return null;
            }
        });
    }

    private static Function<Map<String, JsonElement>, String> stringField(String name) {
        return fieldAccessor(name, (Function<JsonElement, String>) jsonElement -> {
            if (!(jsonElement instanceof JsonPrimitive)) return null;
            JsonPrimitive primitive = (JsonPrimitive) jsonElement;
            return primitive.isString() ? primitive.getContent() : null;
        });
    }

    private static Function<Map<String, JsonElement>, Boolean> booleanField(String name) {
        return fieldAccessor(name, (Function<JsonElement, Boolean>) jsonElement -> {
            if (!(jsonElement instanceof JsonPrimitive)) return null;
            JsonPrimitive primitive = (JsonPrimitive) jsonElement;
            if (primitive.isString()) return null;
            return Boolean.parseBoolean(primitive.getContent());
        });
    }

    private static Function<Map<String, JsonElement>, LocalDate> dateField(String name) {
        return fieldAccessor(name, (Function<JsonElement, LocalDate>) jsonElement -> {
            if (!(jsonElement instanceof JsonPrimitive)) return null;
            JsonPrimitive primitive = (JsonPrimitive) jsonElement;
            if (!primitive.isString()) return null;
            return parseDate(primitive.getContent());
        });
    }

    @Nullable
    public static LocalDate parseDate(@NotNull String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listField(String name) {
        return fieldAccessor(name, (Function<JsonElement, Iterable<Map<String, JsonElement>>>) jsonElement -> {
            if (!(jsonElement instanceof JsonArray)) {
                return Collections.emptyList();
            }
            return ((JsonArray) jsonElement).stream()
                    .map(item -> item instanceof JsonObject ? (Map<String, JsonElement>) (JsonObject) item : null)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        });
    }

    private static <T> Function<Map<String, JsonElement>, T> fieldAccessor(String key, Function<JsonElement, T> parser) {
        return map -> parser.apply(map.get(key));
    }

    // Decodes and caches an entry of the string table; the slot and both XOR seeds are derived from the arguments.
    private static String decodeString(int id, int seed, int key) {
        int slot = (id ^ key ^ 0xffffbf08) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] chars = encryptedStrings[slot].toCharArray();
            int shift = SEED_TABLE[chars[0] & 0xff];
            int mixed = seed ^ key;
            int evenKey = (mixed & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((mixed & 0xffff) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }
}
