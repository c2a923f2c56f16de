package at.privatra.sdk.ui.injection;

import component.DependencyComponent;

public interface KoinComponent extends DependencyComponent {
    @Override
    container.DependencyContainer getKoin();

    /**
     * The default getKoin always returns the shared KoinContext container and ignores the
     * component passed in.
     */
    final class DefaultImpls {
        public static container.DependencyContainer getKoin(KoinComponent component) {
            return KoinContext.INSTANCE.getKoin();
        }
    }
}
