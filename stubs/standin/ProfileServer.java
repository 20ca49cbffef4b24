// Stands in for the profile server: accounts kept in memory while it runs (login, createAccount,
// resetPassword, changePassword) and the scores an app sends, merged with the stored ones and sent back.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

class ProfileServer implements Function<Map<String, Object>, Map<String, Object>> {
    /** Result codes MtoyProfile reads. */
    static final int OK = 1, EMAIL_TAKEN = 3, EMAIL_INVALID = 4, PASSWORD_INVALID = 5, EMAIL_UNKNOWN = 6, WRONG_LOGIN = 7;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Object[][]> scores = new HashMap<>();

    @Override
    public Map<String, Object> apply(Map<String, Object> request) {
        String action = String.valueOf(request.get("action")), email = (String) request.get("email");
        String password = (String) request.get("password"), storedPassword = passwords.get(email);
        int result;
        switch (action) {
            case "login":
                result = storedPassword != null && storedPassword.equals(password) ? OK : WRONG_LOGIN;
                break;
            case "createAccount":
                result = email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? EMAIL_INVALID
                        : storedPassword != null ? EMAIL_TAKEN : !valid(password) ? PASSWORD_INVALID : OK;
                if (result == OK) passwords.put(email, password);
                break;
            case "resetPassword":
                result = storedPassword == null ? EMAIL_UNKNOWN : OK;
                if (result == OK) {
                    // Stands in for the mail with the new password.
                    passwords.put(email, UUID.randomUUID().toString().substring(0, 8));
                    System.out.println("new password for " + email + ": " + passwords.get(email));
                }
                break;
            case "changePassword":
                String newPassword = (String) request.get("newPassword");
                result = storedPassword == null || !storedPassword.equals(request.get("currentPassword")) ? WRONG_LOGIN
                        : !valid(newPassword) ? PASSWORD_INVALID : OK;
                if (result == OK) passwords.put(email, newPassword);
                break;
            default:
                return null;
        }
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("result", result);
        if (result == OK && request.get("app") != null && request.get("score") instanceof Object[][]) {
            String key = email + "\n" + request.get("app");
            scores.put(key, merge(scores.get(key), (Object[][]) request.get("score")));
            answer.put("score", scores.get(key));
        }
        return answer;
    }

    private static boolean valid(String password) {
        return password != null && password.length() >= 4;
    }

    /**
     * Scores are {String[] names, Long[] scores, byte[][] serialized BitSets of solved levels}: the
     * solved sets are joined and each score is the higher one, at least the joined set's size.
     */
    private static Object[][] merge(Object[][] stored, Object[][] sent) {
        if (stored == null) return sent;
        int n = sent[0].length;
        Object[][] merged = {new String[n], new Long[n], new byte[n][]};
        for (int i = 0; i < n; i++) {
            merged[0][i] = sent[0][i] != null ? sent[0][i] : stored[0][i];
            long best = Math.max(stored[1][i] == null ? 0 : (Long) stored[1][i], sent[1][i] == null ? 0 : (Long) sent[1][i]);
            BitSet solved = bits(stored[2][i]);
            if (solved == null) solved = bits(sent[2][i]);
            else if (bits(sent[2][i]) != null) solved.or(bits(sent[2][i]));
            merged[1][i] = solved == null ? best : Math.max(best, solved.cardinality());
            merged[2][i] = solved == null ? null : bytes(solved);
        }
        return merged;
    }

    private static BitSet bits(Object data) {
        if (data == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) data))) {
            return (BitSet) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    private static byte[] bytes(BitSet bits) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(out)) {
            o.writeObject(bits);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
