// Stands in for the config server (action cfg): answers settings read by AppController.RemoteConfig,
// the server time "now", and hint rewards earned by referrals (addReward), handed once as "rAm".
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

class ConfigServer implements Function<Map<String, Object>, Map<String, Object>> {
    private final Map<String, Integer> rewards = new HashMap<>();
    private final Set<String> referred = new HashSet<>();

    @Override
    public Map<String, Object> apply(Map<String, Object> request) {
        if (!"cfg".equals(request.get("action"))) return null;
        // addReward is {referrer id, installer's advertising id}: one reward per installing device.
        if (request.get("addReward") instanceof String[]) {
            String[] ids = (String[]) request.get("addReward");
            if (ids.length == 2 && referred.add(ids[1])) rewards.merge(ids[0], 1, Integer::sum);
        }
        HashMap<String, Object> config = new HashMap<>();
        config.put("now", System.currentTimeMillis());
        config.put("defth", "light2");
        config.put("InterstitialP", 300_000L);
        config.put("FHP", 86_400_000L);
        config.put("HFS", "true");
        config.put("allebin", true);
        config.put("allowUnlimited", true);
        Object id = request.get("rewardIDToConsume");
        if (id != null) {
            Integer earned = rewards.remove(id);
            config.put("rAm", earned == null ? 0 : earned);
        }
        return config;
    }
}
