// Stands in for the game server: time-attack level sets, single levels of a given size and
// LevelCache chunks (getLP), never-ending levels from a position on (getNeverEnding), all made by
// LevelMaker from the request's values.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

class GameServer implements Function<Map<String, Object>, Map<String, Object>> {
    private static final int TIME_ATTACK_LEVELS = 50;
    private static final int NEVER_ENDING_LEVELS = 20;
    private final Random rnd = new Random();

    @Override
    public Map<String, Object> apply(Map<String, Object> request) {
        HashMap<String, Object> answer = new HashMap<>();
        switch (String.valueOf(request.get("action"))) {
            case "getTimeAttackLevels":
                int tier = Arrays.asList("novice", "normal", "expert").indexOf(request.get("diff"));
                if (tier < 0) return null;
                int[][] levels = new int[TIME_ATTACK_LEVELS][];
                for (int i = 0; i < levels.length; i++) levels[i] = LevelMaker.ofTier(rnd, tier).data();
                answer.put("data", levels);
                return answer;
            case "getLevelNew":
                LevelMaker level = LevelMaker.make(rnd, number(request, "width"), number(request, "height"),
                        number(request, "numberOfBlocks"), number(request, "numberOfSolutions"));
                if (level == null) return null;
                answer.put("data", level.data());
                answer.put("sol", level.nibbles());
                return answer;
            case "getLP":
                int id = number(request, "diff"), chunk = number(request, "pack");
                if (id < 0 || id >= LevelMaker.CACHE_IDS || chunk < 0) return null;
                answer.put("data", LevelMaker.chunk(id, chunk));
                return answer;
            case "getNeverEnding":
                int from = number(request, "from");
                if (from < 0) return null;
                int[][] data = new int[NEVER_ENDING_LEVELS][];
                byte[][] sol = new byte[NEVER_ENDING_LEVELS][];
                for (int i = 0; i < data.length; i++) {
                    LevelMaker m = LevelMaker.ofTier(rnd, Math.min(3, (from + i) / 100));
                    data[i] = m.data();
                    sol[i] = m.pairs();
                }
                answer.put("data", data);
                answer.put("sol", sol);
                return answer;
            default:
                return null;
        }
    }

    private static int number(Map<String, Object> request, String key) {
        Object value = request.get(key);
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }
}
