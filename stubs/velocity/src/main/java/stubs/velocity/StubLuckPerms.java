// Stand-in of LuckPerms (net.luckperms.api 5.4): in-memory users holding group (inheritance)
// nodes, answering only the API members the plug-in calls. The API interfaces are large, so each
// object is a java.lang.reflect.Proxy over a few named answers; any other member throws.
package stubs.velocity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;

final class StubLuckPerms {

    /** The answer to one method: the proxy object itself and the call's arguments. */
    private interface Answer {
        Object apply(Object self, Object[] args);
    }

    private final Map<UUID, Set<Node>> users = new ConcurrentHashMap<>();
    private final UserManager userManager = stub(UserManager.class, Map.of(
            "loadUser", (self, args) -> CompletableFuture.completedFuture(user((UUID) args[0])),
            "saveUser", (self, args) -> CompletableFuture.completedFuture(null)));
    private final NodeBuilderRegistry builders = stub(NodeBuilderRegistry.class, Map.of(
            "forInheritance", (self, args) -> inheritanceBuilder()));
    private final LuckPerms api = stub(LuckPerms.class, Map.of(
            "getUserManager", (self, args) -> userManager,
            "getNodeBuilderRegistry", (self, args) -> builders));

    /** Makes this the API LuckPermsProvider.get() returns, the way LuckPerms registers itself. */
    void register() throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api);
    }

    /** The sorted group names of a user; empty for an unknown user. */
    List<String> groups(UUID id) {
        return users.getOrDefault(id, Set.of()).stream()
                .map(node -> ((InheritanceNode) node).getGroupName())
                .sorted()
                .toList();
    }

    private User user(UUID id) {
        Set<Node> nodes = users.computeIfAbsent(id, key -> ConcurrentHashMap.newKeySet());
        NodeMap data = stub(NodeMap.class, Map.of(
                "add", (self, args) -> nodes.add((Node) args[0])
                        ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS,
                "remove", (self, args) -> nodes.remove((Node) args[0])
                        ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS,
                "toCollection", (self, args) -> List.copyOf(nodes)));
        return stub(User.class, Map.of(
                "getUniqueId", (self, args) -> id,
                "data", (self, args) -> data));
    }

    private static InheritanceNode.Builder inheritanceBuilder() {
        String[] group = new String[1];
        return stub(InheritanceNode.Builder.class, Map.of(
                "group", (self, args) -> {
                    group[0] = (String) args[0];
                    return self;
                },
                "build", (self, args) -> node(group[0])));
    }

    // Nodes are equal when their group names are equal, so a user holds a group at most once.
    private static InheritanceNode node(String group) {
        return stub(InheritanceNode.class, Map.of(
                "getGroupName", (self, args) -> group,
                "equals", (self, args) -> args[0] instanceof InheritanceNode other
                        && group.equals(other.getGroupName()),
                "hashCode", (self, args) -> group.hashCode()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Answer> answers) {
        ClassLoader loader = StubLuckPerms.class.getClassLoader();
        return (T) Proxy.newProxyInstance(loader, new Class<?>[] {type}, (self, method, args) -> {
            Answer answer = answers.get(method.getName());
            if (answer != null) {
                return answer.apply(self, args);
            }
            return switch (method.getName()) {
                case "equals" -> self == args[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> type.getSimpleName() + " stand-in";
                default -> throw new UnsupportedOperationException(
                        type.getSimpleName() + "." + method.getName());
            };
        });
    }
}
