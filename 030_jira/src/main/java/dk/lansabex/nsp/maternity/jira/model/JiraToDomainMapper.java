package dk.lansabex.nsp.maternity.jira.model;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class JiraToDomainMapper {

	private static final DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
			.withZone(ZoneId.of("UTC"));

	public static Message convertJiraCommentToDomainModel(JiraMessage jiraComment) {
		Message converted = new Message();
		converted.setAuthor(jiraComment.getAuthor());
		converted.setBody(jiraComment.getBody());
		converted.setId(jiraComment.getId());
		converted.setCreated(jiraTimeToLocalDateTime(jiraComment.getCreated()));
		converted.setUpdated(jiraTimeToLocalDateTime(jiraComment.getUpdated()));
		return converted;
	}
	
	// Jira timestamps end in a five-character offset such as +0200; the hour digit is subtracted to get UTC
	private static LocalDateTime jiraTimeToLocalDateTime(String jiraTime) {
		int offset = Integer.parseInt(jiraTime.substring(jiraTime.length() - 3, jiraTime.length() - 2));
		return LocalDateTime.parse(jiraTime.substring(0, jiraTime.length() - 5), utc).minusHours(offset);
	}

	public static List<IssueType> filterIssueTypes(List<IssueType> issueTypes) {
		return issueTypes.stream().filter(JiraToDomainMapper::shouldBeShownInApp).collect(Collectors.toList());
	}

	private static boolean shouldBeShownInApp(IssueType issueType) {
		String[] split = issueType.getDescription().split("\\^");
		if (split.length < 2)
			return false;

		return split[0].equalsIgnoreCase("skal_vises_i_app");

	}

	public static Category convertIssueTypeToCategory(IssueType issueType) {
		return new Category()
				.name(issueType.getName())
				.id(issueType.getId());
	}

	public static SupportEntity convertJiraIssueToSupportEntity(Issue issue) {
		SupportEntity supportEntity = new SupportEntity();
		supportEntity.setIssueId(issue.getId());
		IssueFields fields = issue.getFields();
		supportEntity.setTopic(fields.getSummary());
		supportEntity.setDescription(fields.getDescription());
		supportEntity.setCategory(
				new Category().name(fields.getIssuetype().getName()).id(fields.getIssuetype().getId()));
		supportEntity.setEmail(fields.getEmail());
		
		List<Message> messages = issue.getComments().stream()
				.map(JiraToDomainMapper::convertJiraCommentToDomainModel)
				.sorted(Comparator.comparing(Message::getSortDate)).collect(Collectors.toList());

		supportEntity.setMessages(messages);

		supportEntity.setUnreadMessages(unreadComments(messages, fields.getLastReadTimeStamp()));
		supportEntity.setCreated(jiraTimeToLocalDateTime(fields.getCreated()));
		return supportEntity;
	}

	private static boolean unreadComments(List<Message> messages, String lastReadTimeStamp) {
		if (messages.size() == 0)
			return false;
		if (lastReadTimeStamp == null)
			return true;

		OffsetDateTime offsetDateTime = OffsetDateTime.parse(lastReadTimeStamp);

		// messages are sorted oldest first, so the newest one is last
		return messages.get(messages.size() - 1).getSortDate().isAfter(offsetDateTime.toLocalDateTime().minusSeconds(offsetDateTime.getOffset().getTotalSeconds()));
	}

	
}
