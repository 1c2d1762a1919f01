import com.pelmerio.commons.Platform;
import com.pelmerio.commons.credentials.CredentialStore;
import com.pelmerio.commons.httpclnt.HttpClientService;

/**
 * Does the host's part: registers the platform services and the parts' beans, and runs each job.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Platform.registerService(HttpClientService.class, new HttpClientService());
		Platform.registerService(CredentialStore.class, new CredentialStore());
		System.out.println("Platform services registered: HttpClientService, CredentialStore");
	}
}
